/*
 * Checks Platform's helpers and the key path into the game: text formatting, language texts and
 * the choice of locale, a short progress record, soft-key delivery through BaseCanvas, and
 * game-action mapping. The constructor's fresh GameDriver gives each test empty record stores and
 * English texts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class PlatformTest {
	private final GameDriver d;

	public PlatformTest() throws Exception {
		d = new GameDriver();
	}

	@Test
	public void formatFillsTheGivenArgumentsOnly() {
		// A placeholder past the array, like {5} with two arguments, stays as written.
		assertEquals("a and b {5}", Platform.format("{0} and {1} {5}", new String[] {"a", "b"}));
	}

	@Test
	public void textsComeFromTheCurrentLanguageEnglishByDefault() {
		assertEquals("Select", Platform.getText(3));
		assertTrue(Platform.getText(65554).startsWith("5 or FIRE: shoot.\n\nIn"));
		// An id with no text gives null.
		assertNull(Platform.getText(99));
		assertArrayEquals(new String[][] {{"English", "Select"}, {"Deutsch", "W\u00e4hlen"}},
				Platform.getLanguages());
		try {
			// The locale property chooses the default language; finally clears it and reloads
			// English, since the texts are static and shared with later tests.
			System.setProperty("microedition.locale", "de-DE");
			assertEquals(1, Platform.getDefaultLanguage());
			Platform.loadLanguage(1);
			assertEquals("W\u00e4hlen", Platform.getText(3));
		} finally {
			System.clearProperty("microedition.locale");
			Platform.loadLanguage(0);
		}
	}

	@Test
	public void aMissingOrShortProgressRecordLeavesTheDefaults() {
		assertNull(Platform.loadRecord("DCMGmS"));
		// Eight bytes hold only two ints, far fewer than the 24 that are read; the game must
		// ignore the record, so the menu still offers New game, screen 25.
		Platform.saveRecord("DCMGmS", new byte[] {0, 0, 0, 5, 0, 0, 0, 3});
		d.toMainMenu(false);
		d.key('5');
		d.key('5');
		assertEquals("New game, not Continue", 25, d.screen());
	}

	@Test
	public void aSoftKeyReachesOnKeyAsTheShownId() throws Exception {
		d.toMainMenu(false);
		Method press = BaseCanvas.class.getDeclaredMethod("keyPressed", int.class);
		Method deliver = BaseCanvas.class.getDeclaredMethod("deliverEvents");
		press.setAccessible(true);
		deliver.setAccessible(true);
		// The raw code goes the phone's way, through keyPressed then deliverEvents, and must reach
		// onKey as the id shown for Exit.
		press.invoke(d.game, -7);
		deliver.invoke(d.game);
		d.frames(1);
		assertEquals("Exit: the quit question", 18, d.screen());
	}

	@Test
	public void gameActionsMapToDigits() {
		String digits = "28465";
		for (int i = 0; i < 5; i++) {
			// Codes -1 to -5 map in order to 2, 8, 4, 6 and 5; other codes pass through unchanged.
			assertEquals(digits.charAt(i), Platform.mapKey(-1 - i));
		}
		assertEquals('7', Platform.mapKey('7'));
	}
}
