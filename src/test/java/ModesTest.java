/*
 * Covers the play modes besides the campaign: the bonus games (third entry under Play), a
 * three-player match (second entry) and pausing a match. Each test reaches its mode with play(n),
 * drives it with GameDriver and checks the message texts, the saved DCMGmS ints, the scores the
 * Engine shows, or the private ranks array.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ModesTest {
	private final GameDriver d;

	public ModesTest() throws Exception {
		d = new GameDriver();
	}

	/** From the main menu: Play, then the entry n below New game. */
	private void play(int n) {
		d.toMainMenu(false);
		d.key(Canvas.KEY_NUM5);
		for (int i = 0; i < n; i++) {
			d.key(Canvas.KEY_NUM8);
		}
		d.key(Canvas.KEY_NUM5);
	}

	@Test
	public void bonusGamesPlayEveryOpenGameAndEndOnTheTotal() throws Exception {
		// Slot 8 is 5, bits 0 and 2, with records of 500 and 300 at slots 15 and 17; hitting every
		// shot raises both to 1000, so the total shown is 2000.
		int[] p = new int[24];
		p[1] = -1;
		p[6] = 1;
		p[8] = 5;
		p[11] = 1;
		p[15] = 500;
		p[17] = 300;
		GameDriver.saveProgress(p);
		play(2);
		d.key(Canvas.KEY_NUM5);
		d.play(68, true);
		assertEquals("Total of your best bonus scores: 2000", d.message());
		p = GameDriver.progress();
		assertEquals(1000, p[15]);
		assertEquals(1000, p[17]);
	}

	@Test
	public void theScoresScreenShowsTheSubmittedBonusTotal() throws Exception {
		play(2);
		d.key(Canvas.KEY_NUM5);
		d.play(68, true);
		d.play(3, true);
		d.key(Canvas.KEY_NUM8);
		d.soft(0);
		assertEquals(110, d.screen());
		// The Engine's screen is private and is read by reflection; entry 1 is the first best
		// value, numbered as Engine.open writes it.
		Object shown = GameDriver.get(Engine.class, Platform.getEngine(), "screen");
		assertEquals("1. 1000", ((String[]) GameDriver.get(Screen.class, shown, "texts"))[1]);
	}

	@Test
	public void threePlayersAllPlayAndTheBestWinsOverAnEarlierTie() throws Exception {
		play(1);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM8);
		d.key(Canvas.KEY_NUM5);
		d.key(Canvas.KEY_NUM5);
		for (int i = 0; i < 3; i++) {
			d.soft(0);
			d.key(Canvas.KEY_NUM5);
		}
		// 27 turns of nine shots each; only the turns with i % 3 == 2 hit.
		for (int i = 0; i < 27; i++) {
			d.play(36, false);
			for (int shot = 0; shot < 9; shot++) {
				d.shoot(i % 3 == 2);
			}
		}
		d.play(38, false);
		assertArrayEquals(new int[] {1, 2, 0, -1}, (int[]) d.field("ranks"));
		assertEquals("Player 3 wins!", d.message());
	}

	@Test
	public void pauseKeyAndInterruptionOpenThePauseMenuAndResumeKeepsTheMatch() throws Exception {
		play(0);
		d.play(36, false);
		d.shoot(true);
		d.shoot(false);
		// Pass 0 pauses with the left soft key, pass 1 with lifecycle code 0 and a frame; both
		// must reach screen 0 and resume the same match.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				d.soft(0);
			} else {
				d.game.onLifecycle(0);
				d.frames(1);
			}
			assertEquals(0, d.screen());
			d.soft(0);
			assertEquals(36, d.screen());
			assertEquals("Pause", d.softLabel(0));
			// After one hit and one miss, the board state survives the pause: 111 points and
			// state[9] at 7.
			assertEquals(7, Board.state[9]);
			assertEquals(111, Board.state[30]);
		}
		d.shoot(true);
		// A hit after resuming adds the same 111 again.
		assertEquals(222, Board.state[30]);
	}
}
