/*
 * Plays real board files through Board's calls. It reads the private target, shots and light by
 * reflection so that each press of bit 1024 lands on or off the lit target. With nine shots the
 * score is 1000 * hits / 9, so 1 hit gives 111 and 5 hits give 555.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class BoardTest {
	public BoardTest() throws Exception {
		new GameDriver();
	}

	private static Board board(int index) {
		Board b = new Board(0, 0, 176, 220);
		// Board file 194 + index, placed in the upper 16 bits as load expects; loadNext then runs
		// until it reports 11.
		b.load(index, 0, 4, (194 + index) << 16, 0);
		while (b.loadNext() < 11) {
		}
		Board.state[9] = 9;
		Board.state[30] = 0;
		return b;
	}

	/** Ticks with keys 0 until the light is on (hit) or off the lit target, then presses 5. */
	private static int fire(Board b, boolean hit) throws Exception {
		Method target = Board.class.getDeclaredMethod("target", int.class);
		target.setAccessible(true);
		for (int i = 0; i < 1000; i++) {
			Object cell = target.invoke(null, (Integer) GameDriver.get(Board.class, b, "shots") + 1);
			if (GameDriver.get(Board.class, b, "light").equals(cell) == hit) {
				int result = b.tick(1024, 20);
				// The release tick makes the next press a new one, since tick shoots only on a key
				// that has just gone down.
				b.tick(0, 20);
				return result;
			}
			assertEquals(0, b.tick(0, 20));
		}
		throw new AssertionError("no aim");
	}

	private static void expect(int shotsLeft, int score) {
		assertEquals(shotsLeft, Board.state[9]);
		assertEquals(score, Board.state[30]);
	}

	@Test
	public void aHitScoresAndAMissDoesNot() throws Exception {
		Board b = board(0);
		fire(b, true);
		expect(8, 111);
		fire(b, false);
		expect(7, 111);
	}

	@Test
	public void aHeldKeyFiresOnceAndNoKeysChangeNothing() throws Exception {
		Board b = board(0);
		for (int i = 0; i < 100; i++) {
			b.tick(1024, 20);
		}
		int score = Board.state[30];
		assertEquals(8, Board.state[9]);
		for (int i = 0; i < 500; i++) {
			assertEquals(0, b.tick(0, 20));
		}
		expect(8, score);
	}

	@Test
	public void onlyAHitOnTheBonusShotSetsTheBonus() throws Exception {
		Board b = board(2);
		for (int i = 1; i < 5; i++) {
			fire(b, true);
		}
		assertEquals(0, Board.state[23]);
		fire(b, true);
		assertEquals(1, Board.state[23]);
	}

	@Test
	public void theRoundEndsWhenTheShotsAreSpent() throws Exception {
		Board b = board(0);
		for (int i = 1; i < 9; i++) {
			assertEquals(0, fire(b, i % 2 == 1));
		}
		assertEquals(11, fire(b, true));
		expect(0, 555);
	}

	@Test
	public void trigger9EndsTheRoundWithTheScoreAsItStands() throws Exception {
		Board b = board(0);
		fire(b, true);
		Board.trigger(9);
		// The ending is reported even with a press on that tick, and that press does not count as
		// a shot.
		assertEquals(11, b.tick(1024, 20));
		assertEquals(0, b.tick(0, 20));
		assertEquals(0, b.tick(1024, 20));
		expect(8, 111);
	}
}
