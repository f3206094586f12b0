/*
 * Tests Screen on its own, without the game loop: each test builds a screen as make does, sends
 * key events and reads what update returns, either null or an array of kind and value ([1,
 * command] or [0, soft-key id]). Painting goes into a 176 by 220 Image whose pixels are compared
 * or counted to check wrapping and scrolling. The constructor builds a GameDriver only so that
 * Platform is set up with English texts before any Screen is made.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {
	public ScreenTest() throws Exception {
		new GameDriver();
	}

	/** A screen like buildScreens makes: entries with commands 10, 11, ..., Select and Back. */
	private static Screen make(int type, int slots) {
		Screen s = new Screen();
		s.init(type, slots, 0);
		for (int i = 0; i < slots; i++) {
			s.setItem(i, 0, "Item " + i, 10 + i);
		}
		// The same size that pixels paints at, so the margin check uses the real width.
		s.setSize(176, 220);
		// The left soft key 0 sends the selected entry's command; the right one, id 5, comes back
		// as [0, 5].
		s.setSoftKey(0, 0);
		s.setSoftKey(5, 1);
		return s;
	}

	private static int[] press(Screen s, int key, int state) {
		s.keyEvent(key, state);
		// One frame after the event; update returns what that event caused.
		return s.update(50);
	}

	private static int[] pixels(Screen s) {
		Image image = Image.createImage(176, 220);
		s.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	/** Black (text) pixels at x >= fromX. */
	private static int black(int[] rgb, int fromX) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Pixels are stored row by row, so i % 176 is the column.
			n += i % 176 >= fromX && rgb[i] == 0xff000000 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void lockedEntriesAreSkippedAndNotPicked() {
		Screen s = make(0, 4);
		s.setItemState(0, 1);
		s.setItemState(2, 1);
		// reset moves the selection off the locked entry 0 onto 1; 8 and 2 then jump between 1 and
		// 3, passing over 2 and wrapping round.
		s.reset();
		assertEquals(1, s.selectedIndex);
		press(s, '8', 0);
		assertEquals(3, s.selectedIndex);
		press(s, '8', 0);
		assertEquals(1, s.selectedIndex);
		press(s, '2', 0);
		assertEquals(3, s.selectedIndex);
		// Select on entry 3 sends its command, 10 + 3.
		assertArrayEquals(new int[] {1, 13}, press(s, '5', 0));
		s.selectItem(2);
		// A locked entry chosen with selectItem sends nothing, whether by key or by soft key.
		assertNull(press(s, '5', 0));
		assertNull(press(s, 0, 3));
	}

	@Test
	public void aChoiceChangesWith4And6AndSelectAndSendsItsCommand() {
		Screen s = make(0, 2);
		s.setChoiceItem(1, "Sound", null, new String[] {"Off", "On", "Loud"}, null, 180);
		s.reset();
		// On entry 0, a plain item, 6 sends nothing.
		assertNull(press(s, '6', 0));
		press(s, '8', 0);
		int[] command = {1, 180};
		// Each change sends command 180: 6 moves 0 to 1, two 4s go 1 to 0 and then wrap to 2, and
		// the left soft key steps 2 on to 0.
		assertArrayEquals(command, press(s, '6', 0));
		assertEquals(1, s.getOption(1));
		assertArrayEquals(command, press(s, '4', 0));
		assertArrayEquals(command, press(s, '4', 0));
		assertEquals(2, s.getOption(1));
		assertArrayEquals(command, press(s, 0, 3));
		assertEquals(0, s.getOption(1));
	}

	@Test
	public void softKeysGiveTheirCommandOrTheirId() {
		Screen menu = make(0, 2);
		menu.reset();
		assertArrayEquals(new int[] {1, 10}, press(menu, 0, 3));
		assertArrayEquals(new int[] {0, 5}, press(menu, 5, 3));
		Screen page = make(1, 1);
		page.setSoftKey(2, 0);
		page.setSoftKey(7, 1);
		page.setSoftKeyCommand(2, 181);
		page.reset();
		// reset tells the platform which soft keys this page shows.
		assertArrayEquals(new int[] {2, 7}, Platform.shownSoftKeys);
		assertArrayEquals(new int[] {1, 181}, press(page, 2, 3));
		assertArrayEquals(new int[] {0, 7}, press(page, 7, 3));
		// On a page, 5 acts as the left soft key with its set command; with no new event, update
		// gives null.
		assertArrayEquals(new int[] {1, 181}, press(page, '5', 0));
		assertNull(page.update(50));
	}

	@Test
	public void aLongTextIsWrappedAndScrolls() {
		Screen s = make(1, 1);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 150; i++) {
			text.append("word ");
		}
		s.setItem(0, 1, text.toString(), -1);
		s.setTitle("T", null, Graphics.HCENTER);
		s.reset();
		int[] top = pixels(s);
		// Columns 172 to 175 are the right margin, and no text may be drawn there.
		assertEquals("text past the margin", 0, black(top, 172));
		press(s, '8', 0);
		int[] down = pixels(s);
		assertFalse(Arrays.equals(top, down));
		press(s, '2', 0);
		// Scrolling back up gives exactly the first picture again.
		assertArrayEquals(top, pixels(s));
		for (int i = 0; i < 100; i++) {
			press(s, '8', 0);
		}
		down = pixels(s);
		assertTrue(black(down, 0) > 0);
		// After 100 steps the end has been reached, so one more step changes nothing while text is
		// still shown.
		press(s, '8', 0);
		assertArrayEquals(down, pixels(s));
	}
}
