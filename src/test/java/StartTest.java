/*
 * Follows the first start one step at a time, checking the soft labels of the language list, the
 * sound question and the main menu, with the splash, screen 20, in between.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartGoesThroughLanguageSoundAndSplashToTheMainMenu() throws Exception {
		GameDriver d = new GameDriver();
		d.start();
		d.until(1, 100);
		assertEquals("Select", d.softLabel(0));
		d.soft(0);
		d.until(2, 10);
		assertEquals("Yes", d.softLabel(0));
		d.soft(0);
		d.until(20, 10);
		d.until(3, 100);
		assertEquals("Exit", d.softLabel(1));
		d.paint();
	}
}
