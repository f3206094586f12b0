/*
 * Checks the game's numeric rules: it sets up saved progress, the seed or the award time, plays
 * through GameDriver and recomputes the expected values for the rival's target, stage unlocks,
 * multiplayer ranks, the points award and the ending dialog's paint. save and masks wrap the
 * DCMGmS ints by index. advance confirms messages and menus with the left soft key until a screen
 * is up.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class RulesTest {
	private final GameDriver d;

	public RulesTest() throws Exception {
		d = new GameDriver();
	}

	/** A saved campaign: stage, slot, the player's total; course 0 and character 0 open. */
	private static void save(int stage, int slot, int total) {
		// Slots 5 and 6 are 1, course 0 and character 0; slots 2 and 4 stay 0.
		GameDriver.saveProgress(new int[] {stage, slot, 0, total, 0, 1, 1});
	}

	/** The saved stage, courseMask, characterMask, unlockedB. */
	private static int[] masks() {
		int[] saved = GameDriver.progress();
		return new int[] {saved[0], saved[5], saved[6], saved[7]};
	}

	/** Runs frames and takes the left soft key (Select, OK) until the screen is up. */
	private void advance(int screen) {
		for (int i = 0; i < 100 && d.screen() != screen; i++) {
			// Ten frames per try and at most 100 tries; the soft key is taken only while one is
			// shown.
			d.frames(10);
			if (d.screen() != screen && Platform.shownSoftKeys[0] >= 0) {
				d.soft(0);
			}
		}
		assertEquals(screen, d.screen());
	}

	@Test
	public void theRivalsTargetFollowsLevelAndExtra() throws Exception {
		save(2, 7, 0);
		d.toMainMenu(false);
		Field seed = DCMadness.class.getDeclaredField("seed");
		seed.setAccessible(true);
		// board 219 (level 2, extra range 4): seed 18 rolls the level down to 1, raised to 2, extra 3
		seed.setInt(d.game, 18);
		d.key('5');
		d.key('5');
		assertEquals(2, ((Integer) d.field("rivalLevel")).intValue());
		// With level 2 and extra 3: 1000 - 100 + 60 = 960.
		assertEquals(1000 - (2 - 1) * 100 + 3 * 20, Board.state[45]);
	}

	@Test
	public void aSaveGrantsTheUnlocksOfEveryStageBelowAndAWinItsOwn() throws Exception {
		save(6, 9, 1);
		d.toMainMenu(false);
		d.key('5');
		d.key('5');
		d.soft(0);
		assertEquals(38, d.screen());
		// Continuing a stage-6 save grants the unlocks of the stages below, 7 being bits 0 to 2;
		// the win then adds bit 1 to slot 7, giving 3, and moves the stage to 7.
		assertArrayEquals(new int[] {6, 7, 7, 1}, masks());
		advance(25);
		assertArrayEquals(new int[] {7, 7, 7, 3}, masks());
	}

	@Test
	public void multiplayerRanksPutTiesInPlayerOrder() throws Exception {
		d.toMainMenu(false);
		d.key('5');
		d.key('8');
		d.key('5');
		d.key('8');
		d.key('8');
		d.key('5');
		for (int player = 0; player < 3; player++) {
			advance(36);
			for (int shot = 0; shot < 9; shot++) {
				// Only player 1's first shot hits; the expected {1, 0, 2, -1} puts player 1 first
				// and the tied players 0 and 2 in player order.
				d.shoot(player == 1 && shot == 0);
			}
			assertEquals(34, d.screen());
		}
		assertArrayEquals(new int[] {1, 0, 2, -1}, (int[]) d.field("ranks"));
	}

	@Test
	public void pointsGrowByScoreAndHoursSinceTheLastAward() throws Exception {
		GameDriver.setFeature(3, "1");
		// Feature-3 turns on the points; the last award time is set an hour before time 0.
		DCMadness.lastAwardTime = -3600000;
		int before = ((Integer) GameDriver.get(Engine.class, Platform.getEngine(), "points")).intValue();
		d.toMainMenu(false);
		advance(36);
		for (int shot = 0; shot < 9; shot++) {
			d.shoot(shot % 2 == 0);
		}
		// Five hits of 111 at shots 0, 2, 4, 6 and 8 give 555.
		assertEquals(555, Board.state[30]);
		java.nio.IntBuffer kept = java.nio.ByteBuffer.wrap(Platform.loadRecord("EngScores")).asIntBuffer();
		// EngScores holds the count, that many best values, then the points, as Engine.submit
		// writes them, so the points int sits at index count + 1.
		int points = kept.get(kept.get(0) + 1);
		// the last award was an hour before the start; lastAwardTime is now this award's time
		assertEquals(before + 555 * 5950 / 40000 + (DCMadness.lastAwardTime + 3600000) * 50 / 3600000, points);
	}

	@Test
	public void anEndingDialogWithAPicturePaintsAfterItsBoardLoadReleasedThePictures() throws Exception {
		d.toMainMenu(false);
		// nothing in the game changes to screen 124 (the first ending), so the test does
		java.lang.reflect.Method change = DCMadness.class.getDeclaredMethod("changeScreen", new Class[] {int.class, boolean.class});
		change.setAccessible(true);
		change.invoke(d.game, new Object[] {new Integer(124), Boolean.FALSE});
		// Up to 400 frames for the load to reach screen 81; ten more frames let infoIcon take its
		// value.
		d.until(81, 400);
		d.frames(10);
		assertEquals(1, ((Integer) d.field("infoIcon")).intValue());
		// a skipped paint and the loader's last panel come before the dialog
		for (int i = 0; i < 3; i++) {
			d.paint();
		}
	}
}
