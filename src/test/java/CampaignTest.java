/*
 * Plays the campaign end to end with GameDriver: each test reaches the main menu, enters a match,
 * fires nine shots on or off the target, then checks the message, the static Board.state and the
 * saved DCMGmS ints. A second GameDriver built with false keeps the record stores, so it starts
 * the game again on the same saved campaign. Since Board.state and the record are static, the
 * assertions read them directly after the driver's frames have run.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CampaignTest {
	private final GameDriver d;

	public CampaignTest() throws Exception {
		d = new GameDriver();
	}

	/** From the main menu: Play, its first entry (New game or Continue), to the first shot. */
	private static void toMatch(GameDriver g) throws Exception {
		// The first 5 picks Play and the second picks the list's first entry; play then answers
		// messages until the match screen, 36.
		g.key(Canvas.KEY_NUM5);
		g.key(Canvas.KEY_NUM5);
		g.play(36, false);
	}

	private static void fire(GameDriver g, boolean hit) throws Exception {
		// Nine shots, each waiting for the light to be on or off the target; after the ninth, both
		// tests expect the match's result message.
		for (int i = 0; i < 9; i++) {
			g.shoot(hit);
		}
	}

	private static int[] progress(int n) {
		return Arrays.copyOf(GameDriver.progress(), n);
	}

	@Test
	public void aMatchIsPlayedSavedAndContinuedAfterARestart() throws Exception {
		d.toMainMenu(false);
		toMatch(d);
		// Read before shooting, because progress slot 4 is expected to hold the sum of this value
		// over the matches played.
		int target = Board.state[45];
		fire(d, false);
		assertEquals(0, Board.state[30]);
		assertEquals("Match lost.", d.message());
		d.play(37, false);
		d.paint();
		assertArrayEquals(new int[] {0, 1, 1, 0, target}, progress(5));

		// With false, the records and JAD features are kept, so the language list is skipped and
		// the start waits for the sound question, screen 2; the right soft key answers it as Off.
		GameDriver again = new GameDriver(false);
		again.start();
		again.until(2, 100);
		again.soft(1);
		again.until(3, 100);
		toMatch(again);
		assertEquals("board 1", 1, Board.state[44]);
		target += Board.state[45];
		fire(again, true);
		assertEquals(1000, Board.state[30]);
		assertEquals("Match won!", again.message());
		assertArrayEquals(new int[] {0, 2, 0, 1000, target}, progress(5));
	}

	@Test
	public void aBonusHitLeadsThroughTheShuffleToTheBonusBoardAndItsRecord() throws Exception {
		// Slot 1 is saved as 2, the value the test above reaches after its won match; every later
		// int stays 0 because saveProgress pads to 24.
		GameDriver.saveProgress(new int[] {0, 2});
		d.toMainMenu(false);
		toMatch(d);
		fire(d, true);
		assertEquals(1, Board.state[23]);
		assertEquals("You hit the bonus target!", d.message());
		// Both screens are reached with hit true, so any match on the way is also shot on target.
		d.play(45, true);
		d.play(48, true);
		assertEquals(1, Board.state[9]);
		assertEquals("no rival's target on the bonus board", 0, Board.state[45]);
		d.play(49, true);
		assertEquals("New record!", d.message());
		d.play(33, true);
		int[] saved = GameDriver.progress();
		// Exactly one bit is set in slot 8, and its index picks which int from slot 15 on holds
		// the record: a bit at index 2 would mean slot 17.
		assertEquals(1, Integer.bitCount(saved[8]));
		assertEquals(1000, saved[15 + Integer.numberOfTrailingZeros(saved[8])]);
	}

	private int selected(int screen) {
		// The selection is read by reflection from DCMadness's private screens array.
		return ((Screen[]) d.field("screens"))[screen].selectedIndex;
	}

	@Test
	public void theUnlockCodeOpensEveryCourseAndCharacter() throws Exception {
		d.toMainMenu(false);
		toMatch(d);
		// The seven digits are keyed while the match is up.
		for (int i = 0; i < 7; i++) {
			d.key("6236377".charAt(i));
		}
		// play returns at once if screen 36 is still up; the two soft keys then lead back to the
		// main menu, screen 3.
		d.play(36, false);
		d.soft(0);
		d.soft(1);
		d.until(3, 100);
		d.key(Canvas.KEY_NUM5);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM5);
		d.key(Canvas.KEY_NUM5);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM8);
		// Down keys skip locked entries (see ScreenTest), so reaching index 2 here and 3 on screen
		// 14 shows that those entries are open.
		assertEquals(2, selected(13));
		d.key(Canvas.KEY_NUM5);
		for (int i = 0; i < 3; i++) {
			d.key(Canvas.KEY_NUM8);
		}
		assertEquals(3, selected(14));
	}
}
