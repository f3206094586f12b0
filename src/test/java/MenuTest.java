/*
 * Checks the main menu's branches from a fresh start: the exit question, the settings under the
 * third entry, language, progress reset, help and about, and what the JAD features 5 and 7 change.
 * pick counts down-key presses from the top and confirms with the left soft key, so its numbers
 * follow the menu order. Results are read from the screen number, soft-key labels,
 * DCMadness.stateValues, saved records and BaseCanvas.exitRequested.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	private final GameDriver d;

	public MenuTest() throws Exception {
		d = new GameDriver();
	}

	/** Moves the selection down n times and selects. */
	private void pick(int n) {
		for (int i = 0; i < n; i++) {
			d.key(Canvas.KEY_NUM8);
		}
		d.soft(0);
	}

	private boolean exited() {
		return ((Boolean) GameDriver.get(BaseCanvas.class, d.game, "exitRequested")).booleanValue();
	}

	@Test
	public void exitAsksThenNoReturnsAndYesEnds() {
		d.toMainMenu(false);
		// The right soft key opens the quit question, screen 18; there No is on the right, so the
		// second press returns to the menu, and the third opens the question again for Yes on the
		// left.
		d.soft(1);
		assertEquals(18, d.screen());
		assertEquals("No", d.softLabel(1));
		d.soft(1);
		assertEquals(3, d.screen());
		assertFalse(exited());
		d.soft(1);
		d.soft(0);
		assertTrue(exited());
	}

	@Test
	public void theSoundChoiceSwitchesTheMusic() {
		d.toMainMenu(false);
		pick(2);
		// stateValues[4] is -1 with sound off; it becomes 0 or more when 6 switches the choice two
		// entries down, and -1 again on the next 6.
		assertEquals(-1, DCMadness.stateValues[4]);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM6);
		assertTrue(DCMadness.stateValues[4] >= 0);
		d.key(Canvas.KEY_NUM6);
		assertEquals(-1, DCMadness.stateValues[4]);
	}

	@Test
	public void germanChangesTheMenuTextsAndIsKept() throws Exception {
		d.toMainMenu(false);
		pick(2);
		pick(1);
		assertEquals(6, d.screen());
		pick(1);
		assertEquals(4, d.screen());
		assertEquals("Wählen", d.softLabel(0));
		// The first byte of DCMSet holds the language index, 1 for Deutsch in the order
		// PlatformTest lists; the game started again skips the language list and is in German.
		assertEquals(1, Platform.loadRecord("DCMSet")[0]);
		GameDriver again = new GameDriver(false);
		again.start();
		again.until(2, 100);
		assertEquals("Ja", again.softLabel(0));
	}

	@Test
	public void resetProgressClearsTheSavedCampaign() throws Exception {
		GameDriver.saveProgress(new int[] {3, 4, 0, 500, 400, 7});
		d.toMainMenu(false);
		pick(2);
		pick(0);
		assertEquals(17, d.screen());
		d.soft(0);
		// Reset zeroes slots 0, 2, 3 and 4 and sets slot 1 to -1, while slot 5 keeps its 7.
		assertArrayEquals(new int[] {0, -1, 0, 0, 0, 7}, Arrays.copyOf(GameDriver.progress(), 6));
		d.play(4, false);
	}

	@Test
	public void helpPagesAndAboutOpenAndGoBack() {
		d.toMainMenu(false);
		pick(3);
		assertEquals(5, d.screen());
		pick(1);
		assertEquals(8, d.screen());
		d.soft(1);
		assertEquals(5, d.screen());
		d.soft(1);
		pick(4);
		assertEquals(10, d.screen());
		d.soft(1);
		assertEquals(3, d.screen());
	}

	@Test
	public void feature5AddsMoreGamesAndNoReturns() throws Exception {
		GameDriver.setFeature(5, "http://example.com/games");
		d.toMainMenu(false);
		pick(3);
		assertEquals(111, d.screen());
		// ExtraScreen builds its screen lazily on first use, so a frame must run before its soft
		// keys are shown.
		d.frames(1);
		assertEquals("No", d.softLabel(1));
		d.soft(1);
		assertEquals(3, d.screen());
		assertFalse(exited());
	}

	@Test
	public void feature7ShowsNoLanguageList() throws Exception {
		GameDriver.setFeature(7, "1");
		d.start();
		d.until(2, 100);
		// With no language list, the first screen is the sound question, in English.
		assertEquals("Yes", d.softLabel(0));
	}
}
