/*
 * Runs the whole game as a state machine keyed by the integer currentScreen. changeScreen sets the
 * id, clears held and queued input, dispatches by id range to one of five setUp methods and then
 * picks the music. Each update advances any loading sequence, turns a pending message into an info
 * dialog, replays the keys that onKey queued and runs the per-screen logic. Soft-key commands from
 * that logic flow back through handleScreenCommand into handleCommand and further changeScreen
 * calls, while paintScreen draws from the same id, Board plays the boards and Screen objects serve
 * as menus and dialogs. onLifecycle(2) must run first: it builds the tables, reads settings and
 * progress from the "DCMSet" and "DCMGmS" records and starts loading screen 120, whose steps
 * create the images, the board and the menus the rest of the code uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCMadness extends BaseCanvas {
	/**
	 * Language index chosen by the player and saved as byte 0 of the settings record. -1 means
	 * none is saved, which sends the first load to language screen 1 when several languages exist.
	 */
	private int settingsLanguage;

	/**
	 * Byte 1 of the settings record, read by loadSettings and written back by saveSettings.
	 */
	private int settingsVolume;

	/**
	 * Obtained from Platform.getEngine at start-up. It receives score submissions and runs screen
	 * 110.
	 */
	private Engine engine;

	// loading step; -1 once the current loading sequence has finished
	private int loadStep;

	/**
	 * Item last highlighted on language screen 1, so the soft-key label is replaced only when the
	 * highlight moves.
	 */
	private int lastSelected;

	/**
	 * Language table from Platform.getLanguages. [n][0] labels item n on screen 1, and [n][1]
	 * becomes the soft-key label while item n is highlighted.
	 */
	private String[][] languages;

	/**
	 * Set only through setSound. updateMusic plays nothing while it is false, and the pause and
	 * options menus mirror it in their sound choice.
	 */
	private boolean soundOn;

	/**
	 * Raised by every onKey call. On a loading or cut-scene screen the next update drops the
	 * queued input and skips one paint instead of advancing.
	 */
	private boolean skipFrame;

	/**
	 * Consumed by the next paintScreen, which then draws nothing for that frame.
	 */
	private boolean skipNextPaint;

	/**
	 * Id of the screen shown. 0..18 index screens and 20 is the splash. 21..39 are the stage and
	 * match flow, 40..79 bonus rounds and results, 80..107 endings, and 108..130 loading and extra
	 * screens, matching the ranges in changeScreen.
	 */
	private static int currentScreen;

	/**
	 * Screen that was active when the pause menu opened; command 102 returns to it.
	 */
	private static int previousScreen;

	/**
	 * For menu screens 0..18, the screen to go back to. changeScreen stores it only when remember
	 * is true, and commands 195 and 5 use it.
	 */
	private int[] returnScreens = new int[19];

	/**
	 * Play screen saved when the unlock message replaces it as screen 115. Command 191 restores it
	 * without a screen change, so the board is not reloaded.
	 */
	private static int savedScreen;

	/**
	 * Screen entered once loading screen 121 or 130 finishes.
	 */
	private static int nextScreenAfterLoad;

	/**
	 * Screen entered once board loading screen 123 finishes.
	 */
	private static int nextScreenAfterBoard;

	/**
	 * Set by the key sequence checked in update. While it is true, saveProgress returns at once
	 * and score submissions are skipped. Keys 4 and 6 also step the stage on the map, and # gains
	 * an input bit.
	 */
	private boolean unlocked = false;

	// last pressed keys, four bits per key
	private int cheatCode;

	/**
	 * Whether this round's bonus score was already stored as a best. Once it is true, the result
	 * texts of screens 49 and 66 keep reporting a new best.
	 */
	private boolean saved = false;

	/**
	 * [4] is the current music track or -1, [5] the fixed-step board clock and [7] the course,
	 * used for music.
	 */
	public static int[] stateValues = new int[27];

	/**
	 * Bits of the keys held on play screens, built by onKey from its key table and passed to
	 * board.tick. Every screen change clears it.
	 */
	private static int inputMask;

	/**
	 * Copy of inputMask taken at the start of each update, to which onKey also adds newly pressed
	 * bits.
	 */
	private static int lastInputMask;

	/**
	 * Screen size, refreshed from Platform on each update that gets past the loading and message
	 * steps, and used by all painters.
	 */
	private int width;

	private int height;

	/**
	 * Milliseconds left on splash screen 20. setUpScreen starts it at 3000, and update moves to
	 * menu 3 when it runs out.
	 */
	private int introTimer;

	/**
	 * Menu index used by showPauseMenu, which sets it to 0 so the pause menu screens[0] is reset.
	 */
	public static int currentMenuIndex;

	/**
	 * Menu screens indexed by ids 0..18. buildScreens fills them, releaseImages clears most of
	 * them before a board loads, and loading screen 121 builds them again.
	 */
	private Screen[] screens;

	/**
	 * Shared image table of 125 slots, allocated once at load step 1. Any slot may be null.
	 */
	public static Image[] images;

	/**
	 * Info dialog built by showInfoDialog and drawn at dialogX, dialogY by paintDialog.
	 */
	private Screen infoBox;

	/**
	 * Bounds of the info dialog, computed by showInfoDialog.
	 */
	private int dialogX;

	private int dialogY;

	private int dialogW;

	private int dialogH;

	/**
	 * Milliseconds left of the info dialog's opening animation, starting at 350. While it is
	 * positive, update skips the dialog's own input and paintDialog draws a growing frame instead.
	 */
	private int dialogSlide;

	/**
	 * Milliseconds that screens 29 and 31 wait before moving on to 30 and 33.
	 */
	private int waitTimer;

	/**
	 * Started at 2000 for each info dialog and counted down by tickDialog.
	 */
	private int infoTimer;

	/**
	 * Picture choice of the shown info dialog: 0..3 come from pictures, 4 is the shared icon
	 * images[2], and any other value shows none.
	 */
	private int infoIcon;

	/**
	 * Full-screen backdrop built by showDialog. Several screens paint it under their own content
	 * and route keys to it.
	 */
	private Screen dialog;

	/**
	 * Resource id for each board index. 0..26 are match boards and 27..35 bonus boards, while
	 * 36..40 hold -1; the ending loads pass entry 36.
	 */
	private final int[] boardResources = {12713984, 12779520, 12845056, 12910592,
			12976128, 13041664, 13107200, 13172736, 13238272, 13303808,
			13369344, 13434880, 13500416, 13565952, 13631488, 13697024,
			13762560, 13828096, 13893632, 13959168, 14024704, 14090240,
			14155776, 14221312, 14286848, 14352384, 14417920, 14483456,
			14548992, 14614528, 14680064, 14745600, 14811136, 14876672,
			14942208, 15007744, -1, -1, -1, -1, -1,};

	/**
	 * Game mode: 0 is the stage run started by command 106, 1 the multi-player match of command
	 * 107 and 2 the bonus challenge of command 108. The pick handler also checks for 3.
	 */
	private int mode;

	/**
	 * Milliseconds that screen 61 shows the grid before choosing the first opened slot.
	 */
	private int gridTimer;

	/**
	 * Number of players, 1..4. In mode 1 it is the index selected on screen 12 plus one.
	 */
	private int playerCount;

	/**
	 * Characters picked so far on screen 14; pick n is stored in selections[n-1].
	 */
	private int pickCount;

	/**
	 * One bit per character picked this round.
	 */
	private int pickedMask;

	/**
	 * Board index loaded by screen 129.
	 */
	private int lastChoice;

	/**
	 * One-based index into bestScores for the challenge of screens 129 and 52 and command 193.
	 * Index 3 counts lower values as better.
	 */
	private int chosenIndex;

	/**
	 * Character chosen by each player, in pick order.
	 */
	private int[] selections = new int[4];

	/**
	 * In mode 0, [0] is the player's score on the current board and [1] the rival's target for it.
	 */
	private int[] scores = new int[2];

	/**
	 * Whether the last finished stage was won. Command 123 uses it to decide between saving and
	 * advancing and returning to the map.
	 */
	private boolean won;

	/**
	 * Rival level drawn for the current board and shown by screen 30.
	 */
	private int rivalLevel;

	/**
	 * Score of the last bonus board, compared with bestBonusScores on screens 49 and 66.
	 */
	private int lastBonusScore;

	/**
	 * Running totals over the nine boards of a stage: [0] for the player and [1] for the rival.
	 * They are saved with the progress.
	 */
	private int[] totals = new int[2];

	/**
	 * Display place of each multi-player player, 0 for the leader and -1 for players not in the
	 * match.
	 */
	private int[] ranks = new int[4];

	/**
	 * Last board score of each player.
	 */
	private int[] matchScores = new int[4];

	/**
	 * Summed score of each player over the match.
	 */
	private int[] playerTotals = new int[4];

	/**
	 * Player whose turn it is in a multi-player match.
	 */
	private int currentPlayer;

	/**
	 * Course picked on screen 13 for a match.
	 */
	private int selectedCourse;

	/**
	 * Board 0..8 being played in a multi-player match.
	 */
	private int multiplayerSlot;

	/**
	 * Board 0..8 of the current stage, or -1 when no stage is in progress. 9 means all boards are
	 * done, and command 122 then ends the stage.
	 */
	private int slot;

	/**
	 * Stage 0..11 of the run. The course is stage % 3 and the character stage / 3, and reaching 12
	 * ends the run.
	 */
	private int currentStage;

	/**
	 * 0 when the player leads the stage totals, ties included, and 1 when the rival does.
	 */
	private int leader;

	/**
	 * Leader value from before the latest board, so screen 37 can detect a change of lead.
	 */
	private int previousLeader;

	/**
	 * Bit i makes course i selectable on screen 13. saveProgress grows it as stages are reached.
	 */
	private int courseMask;

	/**
	 * Bit i makes character i selectable on screen 14. It starts with bit 0 set.
	 */
	private int characterMask = 1;

	/**
	 * Bit i makes item i of screen 15 selectable.
	 */
	private int unlockedB;

	/**
	 * One bit per bonus slot 0..8 that has been opened, set when the bonus shuffle lands on it.
	 * 511 means all nine are open.
	 */
	private int completedMask;

	/**
	 * Copy of completedMask taken when a bonus shuffle starts, so screen 46 can tell whether the
	 * chosen slot is new.
	 */
	private int displayMask;

	/**
	 * Best challenge value per chosenIndex. [2] starts at 256 and keeps the lowest value, while
	 * the others start at 0 and keep the highest.
	 */
	private int[] bestScores = new int[3];

	/**
	 * Saved inverted, as 0 for true, in the progress record.
	 */
	private boolean enabledA;

	private boolean enabledB;

	/**
	 * True until screen 61 first sends the player to bonus intro screen 60. Later rounds go
	 * straight to screen 62.
	 */
	private boolean bonusIntroPending;

	/**
	 * Best score per bonus slot. Screens 49 and 66 submit the sum of all nine, and screen 68 shows
	 * it.
	 */
	private int[] bestBonusScores = new int[9];

	/**
	 * Play field shared by all board screens. It is created at load step 24 and reloaded for each
	 * board.
	 */
	private static Board board;

	/**
	 * Milliseconds summed from update deltas. It drives blinking, the fixed-step board clock and
	 * the age part of the award.
	 */
	private int time;

	/**
	 * Whether the current stage's own intro text has been shown.
	 */
	private boolean stageIntroShown;

	/**
	 * Value of stageIntroShown before screen 27 last set it; lifecycle events 0 and 1 restore it.
	 */
	private boolean previousStageIntroShown;

	/**
	 * Key events queued by onKey, at most 16 per frame. processInput replays them on the next
	 * update, and every screen change drops them.
	 */
	private int[] pendingKeys = new int[16];

	private int[] pendingKeyStates = new int[16];

	private int pendingCount;

	/**
	 * For each character, the number of filled stars in the left and right rows of the bar drawn
	 * by paintStars, each 1..4.
	 */
	private static final int[][] starCounts = { {
			1, 4
	}, {
			3, 2
	}, {
			2, 3
	}, {
			4, 1
	}, };

	/**
	 * Five pictures loaded at load step 25. They are indexed by character in paintResults, with 4
	 * used for the rival, and by infoIcon in dialogs. releaseImages drops them all.
	 */
	private Image[] pictures;

	/**
	 * Character labels used when a picture is missing; index 4 is the rival.
	 */
	private String[] characterNames;

	/**
	 * Formatted player labels for the multi-player results.
	 */
	private String[] playerNames;

	/**
	 * Bonus slot 0..8 in play, or -1 before one is chosen.
	 */
	private int selectedSlot;

	/**
	 * Last shuffle step seen on screen 45, so a new slot is drawn only when shuffleTimer crosses a
	 * 128 ms step.
	 */
	private int lastShuffleStep;

	/**
	 * Bonus slots the shuffle may land on: the slots not yet opened, or all nine when every slot
	 * is open.
	 */
	private int[] shuffledIndices;

	/**
	 * State of nextRandom, seeded from the clock at start-up.
	 */
	private int seed;

	/**
	 * Milliseconds that the bonus shuffle on screen 45 keeps changing slots; it starts at 3000.
	 */
	private int shuffleTimer;

	/**
	 * Milliseconds that the chosen grid cell blinks, 1500 on screens 45 and 62.
	 */
	private int highlightTimer;

	/**
	 * Milliseconds of delay on a results screen. Screen 67 sets it to 1500 only when the player
	 * scored.
	 */
	private int resultTimer;

	/**
	 * Set to 1500 when screen 37's delay ends after a change of lead, then counted down.
	 */
	private int flashTimer;

	/**
	 * Press state on screens 102, 104 and 106. It is 1 while the watched bit is held, 2 on the
	 * first update after that bit is released, and 0 otherwise.
	 */
	private int keyStreak;

	/**
	 * Delay before screen 106 moves on to 107.
	 */
	private int holdTimer;

	/**
	 * Milliseconds a cut-scene screen runs before the next ending screen.
	 */
	private int cutSceneTimer;

	/**
	 * Text id of the tip for each slot of the first stage, or -1 for none.
	 */
	private int[] tipMessages;

	/**
	 * Text id of the unlock message for each stage just won, or -1 for none.
	 */
	private int[] unlockMessages;

	/**
	 * Text id of each stage's intro, indexed by currentStage.
	 */
	private final int[] levelMessages = {
			0x20002, 0x20003, 0x20004, 0x20005, 0x20006, 0x20007,
			0x20008, 0x20009, 0x2000a, 0x2000b, 0x2000c, 0x2000d,};

	/**
	 * Challenge text ids as [row][chosenIndex - 1]. Row 0 introduces the challenge with the
	 * current best, and rows 1 and 2 report the result as chosen by setUpResult case 52.
	 */
	private int[][] messageKeys;

	/**
	 * Music resource per use; entries of -1 stop the music.
	 */
	private int[] musicTracks;

	/**
	 * Map offsets of the 12 stage markers, relative to the map origin in paintMap.
	 */
	private int[][] stagePositions;

	/**
	 * Map offsets of the background picture; paintMap uses only entry 0.
	 */
	private int[][] mapPositions;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Percent to draw on the next paint, 0 for none. paintScreen clears it after one frame.
	 */
	public static int pendingProgress;

	/**
	 * Value of time at the last successful award, used to grow the next award.
	 */
	public static int lastAwardTime;

	/**
	 * Message queued by setPendingMessage. update turns it into the info dialog and clears it.
	 */
	public String pendingMessage;

	public int pendingCommand;

	public int pendingIcon;

	public int pendingDuration;

	/**
	 * Set by lifecycle event 0, or by key 9 arriving in state 3 on a play screen. The next update
	 * may open the pause menu, and updateMusic stays silent while it is set.
	 */
	public boolean pauseRequested;

	/**
	 * Draws a progress bar at once from inside a long operation. Zero is raised to 1 so the value
	 * counts as pending in paintScreen, values over 100 are cut to 100, and the result is always
	 * true.
	 */
	public static boolean showProgress(int percent) {
		if (percent == 0) {
			percent = 1;
		}
		if (percent > 100) {
			percent = 100;
		}
		pendingProgress = percent;
		Platform.repaintNow();
		return true;
	}

	/**
	 * Submits a reward through engine.submit(-1, ...) worth about 0.149 per score point plus 50
	 * per hour since the last award, with the age capped at 48 hours, so the age part is at most
	 * 2400. For 1000 points one hour after the last award: 1000*5950/40000 = 148, plus
	 * 3600000*50/3600000 = 50, gives 198.
	 */
	private void awardPoints(int points) {
		try {
			long pts;
			// Only when feature 3 is present and the score is non-negative. lastAwardTime advances
			// only after a successful submit, and failures are swallowed.
			if (Platform.getFeature(3) != null && (pts = points) >= 0) {
				long age;
				if ((age = time - lastAwardTime) > 172800000L) {
					age = 172800000L;
				}

				// Multiplying before dividing in long arithmetic keeps each part from truncating
				// early; only the sum is cut to int.
				int amount = (int) (pts * 5950 / 40000L + age * 50 / 3600000L);
				engine.submit(-1, new int[] {
						amount
				}, null);
				lastAwardTime = time;
			}
		} catch (Exception e) {}
	}

	/**
	 * Opens pause menu 0 without changeScreen, so setUpScreen does not run and returnScreens stays
	 * as it was. The screen being left is remembered for command 102, and the menu's sound choice
	 * is set from soundOn before music is recomputed.
	 */
	private void showPauseMenu() {
		inputMask = 0;
		previousScreen = currentScreen;
		currentMenuIndex = 0;
		screens[currentMenuIndex].reset();
		currentScreen = 0;
		if (soundOn) {
			screens[0].setOption(2, 1);
		} else {
			screens[0].setOption(2, 0);
		}
		updateMusic();
	}

	/**
	 * Returns to main menu 3 by way of loading screen 121, which reloads the images and menus that
	 * releaseImages dropped. The board is released first.
	 */
	private void showMainMenu() {
		Board.release();
		nextScreenAfterLoad = 3;
		changeScreen(121, false);
	}

	/**
	 * A missing record keeps the language at -1 and leaves the volume as it is. A short or
	 * unreadable record also resets the language to -1.
	 */
	private void loadSettings() {
		settingsLanguage = -1;
		try {
			byte[] data;
			if ((data = Platform.loadRecord("DCMSet")) != null) {
				settingsLanguage = data[0];
				settingsVolume = data[1];
			}
		} catch (Exception ex) {
			settingsLanguage = -1;
		}
	}

	/**
	 * Writes the two settings bytes. A failed save is ignored, so the settings then last only for
	 * this run.
	 */
	private void saveSettings() {
		try {
			Platform.saveRecord("DCMSet", new byte[] {
					(byte) settingsLanguage, (byte) settingsVolume,});
		} catch (Exception e) {}
	}

	/**
	 * Defaults are set first, so a missing record leaves a fresh game. The read order must match
	 * saveProgress field by field, and any read failure, such as a short record, restores the
	 * defaults again.
	 */
	private void loadProgress() {
		slot = -1;
		courseMask = 1;
		characterMask = 1;
		unlockedB = 0;
		currentStage = 0;
		completedMask = 0;
		displayMask = completedMask;
		enabledA = true;
		enabledB = true;
		bonusIntroPending = true;
		bestScores[0] = 0;
		bestScores[1] = 0;
		bestScores[2] = 256;
		for (int i = 0; i < 9; i++) {
			bestBonusScores[i] = 0;
		}

		totals[0] = 0;
		totals[1] = 0;
		try {
			byte[] data;
			if ((data = Platform.loadRecord("DCMGmS")) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(byteStream);
				currentStage = input.readInt();
				slot = input.readInt();
				leader = input.readInt();
				previousLeader = leader;
				totals[0] = input.readInt();
				totals[1] = input.readInt();
				courseMask = input.readInt();
				characterMask = input.readInt();
				unlockedB = input.readInt();
				completedMask = input.readInt();
				displayMask = completedMask;
				// Booleans are stored inverted, so 0 reads back as true.
				enabledA = input.readInt() == 0;
				enabledB = input.readInt() == 0;
				bonusIntroPending = input.readInt() == 0;
				bestScores[0] = input.readInt();
				bestScores[1] = input.readInt();
				bestScores[2] = input.readInt();
				for (int i = 0; i < 9; i++) {
					bestBonusScores[i] = input.readInt();
				}
			}
		} catch (Exception ex) {
			slot = -1;
			courseMask = 1;
			characterMask = 1;
			unlockedB = 0;
			currentStage = 0;
			completedMask = 0;
			displayMask = completedMask;
			enabledA = true;
			enabledB = true;
			bonusIntroPending = true;
			bestScores[0] = 0;
			bestScores[1] = 0;
			bestScores[2] = 256;
			for (int i = 0; i < 9; i++) {
				bestBonusScores[i] = 0;
			}

			totals[0] = 0;
			totals[1] = 0;
		}
	}

	/**
	 * Returns at once while unlocked, so unlocked masks never reach storage. The unlocks for the
	 * reached stage are merged into the masks first. Then 24 ints, 96 bytes, are written in the
	 * order loadProgress reads them.
	 */
	private void saveProgress() {
		if (unlocked) {
			return;
		}
		try {
			// unlocks accumulate from the reached stage downwards
			switch (currentStage - 1) {
				// The cases fall through on purpose, so reaching a stage also grants every unlock
				// of the stages below it. For example, currentStage 6 enters at case 5 and sets
				// characterMask bits 4 and 2, courseMask bits 4 and 2, and unlockedB bit 1.
				case 9:
				case 10:
				case 11:
					unlockedB |= 4;
				case 8:
					characterMask |= 8;
				case 6:
				case 7:
					unlockedB |= 2;
				case 5:
					characterMask |= 4;
				case 2:
				case 3:
				case 4:
					characterMask |= 2;
				case 1:
					courseMask |= 4;
				case 0:
					courseMask |= 2;
					unlockedB |= 1;
					break;
				default:
					break;
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(byteStream)).writeInt(currentStage);
			output.writeInt(slot);
			output.writeInt(leader);
			output.writeInt(totals[0]);
			output.writeInt(totals[1]);
			output.writeInt(courseMask);
			output.writeInt(characterMask);
			output.writeInt(unlockedB);
			output.writeInt(completedMask);
			// Stored as 0 for true, matching loadProgress.
			output.writeInt(enabledA ? 0 : 1);
			output.writeInt(enabledB ? 0 : 1);
			output.writeInt(bonusIntroPending ? 0 : 1);
			output.writeInt(bestScores[0]);
			output.writeInt(bestScores[1]);
			output.writeInt(bestScores[2]);
			for (int i = 0; i < 9; i++) {
				output.writeInt(bestBonusScores[i]);
			}

			byte[] data = byteStream.toByteArray();
			output.close();
			byteStream.close();
			Platform.saveRecord("DCMGmS", data);
		} catch (Exception ex) {}
	}

	/**
	 * command is the command bound to the dialog's soft key, and icon selects the picture: 0..3
	 * from pictures, 4 the common icon, others none. update turns this into an info dialog on its
	 * next call, and painting pauses until then.
	 */
	public final void setPendingMessage(String message, int command, int icon,
			final int duration) {
		pendingMessage = message;
		pendingCommand = command;
		pendingIcon = icon;
		pendingDuration = duration;
	}

	/**
	 * command becomes the soft key command and icon the picture choice. The box is 5% of the width
	 * in from each side and half the height tall, at least minH and never over the soft-key bar.
	 * It sits directly above that bar.
	 */
	private void showInfoDialog(String text, int command, int icon, int duration) {
		int screenW = Platform.getWidth();
		int screenH = Platform.getHeight();
		int margin = screenW * 5 / 100;
		int minH;
		if (screenH >= 127) {
			// This is (font height + 4) * 4 + 6, since + binds tighter than <<; a 12 px font gives
			// 70. On screens shorter than 127 the box takes the whole area above the soft keys.
			minH = (font.getHeight() + 4 << 2) + 6;
		} else {
			minH = screenH - Platform.getSoftKeyHeight();
		}

		dialogW = screenW - margin * 2;
		// On a 176 x 208 screen with 20 px soft keys: the margin is 8, the width 160 and the
		// height 104, so dialogY = 208 - 104 - 20 = 84.
		dialogH = screenH >> 1;
		if (dialogH < minH) {
			dialogH = minH;
		}
		if (dialogH > screenH - Platform.getSoftKeyHeight()) {
			dialogH = screenH - Platform.getSoftKeyHeight();
		}
		dialogX = margin;
		dialogY = screenH - dialogH - Platform.getSoftKeyHeight();
		infoBox = new Screen();
		infoBox.init(2, 1, 0);
		infoBox.setItem(0, 1, text, -1);
		infoBox.setColors(16777215, 16777215);
		infoBox.frameStyle = 0;
		infoBox.setSize(dialogW, dialogH);
		infoBox.setSoftKey(1, 0);
		infoBox.reset();
		infoBox.setSoftKeyCommand(1, command);
		// 350 ms of opening animation pass before update lets the box take keys.
		dialogSlide = 350;
		infoTimer = 2000;
		infoIcon = icon;
	}

	/**
	 * Builds the full-screen backdrop. The second soft-key place gets -1. The first gets key 1
	 * bound to command when command is non-negative, and -1 otherwise.
	 */
	private void showDialog(String title, int command) {
		dialog = new Screen();
		dialog.init(1, 0, 1);
		dialog.setTitle(title, null, Graphics.HCENTER);
		dialog.setSize(Platform.getWidth(), Platform.getHeight());
		dialog.setSoftKey(-1, 1);
		if (command >= 0) {
			dialog.setSoftKey(1, 0);
			dialog.setSoftKeyCommand(1, command);
		} else {
			dialog.setSoftKey(-1, 0);
		}
		dialog.reset();
	}

	/**
	 * Returns the first slot above start whose bit is set in completedMask, or -1. With bits 0, 2
	 * and 4 set, start -1 gives 0, start 0 gives 2 and start 4 gives -1.
	 */
	private int nextCompletedSlot(int start) {
		for (int i = start + 1; i < 9; i++) {
			if ((completedMask & 1 << i) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Prepares menu screens and splash screen 20 after changeScreen has reset them; ids without a
	 * case need no setup.
	 */
	private void setUpScreen() {
		switch (currentScreen) {
			case 3: {
				break;
			}
			case 4: {
				screens[4].setOption(3, soundOn ? 1 : 0);
				screens[4].layout();
				break;
			}
			case 11: {
				// With no slot and stage 0 there is nothing to continue, so the continue item is
				// removed and the new-game item selected. Otherwise the new-game item is removed.
				if (slot == -1 && currentStage == 0) {
					screens[11].removeItem(0);
					screens[11].setItem(1, 0, Platform.getText(65560), 106);
					screens[11].selectItem(1);
				} else {
					screens[11].setItem(0, 0, Platform.getText(65559), 110);
					screens[11].removeItem(1);
					screens[11].selectItem(0);
				}
				screens[11].layout();
				break;
			}
			case 13: {
				for (int i = 0; i < 3; i++) {
					// Choice i is selectable only when bit i of courseMask is set. Screens 14 and
					// 15 use characterMask and unlockedB the same way.
					if ((courseMask & 1 << i) != 0) {
						screens[13].setItemState(i, 0);
					} else {
						screens[13].setItemState(i, 1);
					}
				}
				screens[13].layout();
				break;
			}
			case 14: {
				String text;
				if (playerCount > 1) {
					text = Platform.getText(65567);
				} else {
					text = Platform.getText(65566);
				}
				String formatted = Platform.format(text,
						new String[] {
						(pickCount + 1) + ""
						});
				screens[14].setTitle(formatted, null, Graphics.HCENTER);
				for (int i = 0; i < 4; i++) {
					if ((characterMask & 1 << i) == 0) {
						screens[14].setItemState(i, 1);
					} else {
						screens[14].setItemState(i, 0);
					}
				}
				if (images[67] != null) {
					// Leaves room under the list for the star bar: the bar's own height, 16 plus
					// the piece height, and 14 more.
					int offset = 16 + images[67].getHeight() + 14;
					screens[14].bottomMargin = offset;
				}
				screens[14].layout();
				break;
			}
			case 15: {
				// Entering this screen resets the pick state.
				currentPlayer = 0;
				pickCount = 0;
				pickedMask = 0;
				for (int i = 0; i < 3; i++) {
					if ((unlockedB & 1 << i) != 0) {
						screens[15].setItemState(i, 0);
					} else {
						screens[15].setItemState(i, 1);
					}
				}
				screens[15].layout();
				break;
			}
			case 16: {
				String[] args = {
						"" + (pickCount + 1)
				};
				String text = Platform.format(
						Platform.getText(65568), args);
				screens[16].setItem(0, 1, text, -1);
				screens[16].layout();
				break;
			}
			case 20:
				introTimer = 3000;
				Platform.freeMemory();
				break;

			default:
				break;
		}
	}

	/**
	 * Prepares screens 21..39: the map, the stage intro, board loading and the prompts and results
	 * around each board of a stage run or match.
	 */
	private void setUpPrompt() {
		switch (currentScreen) {
			case 25: {
				showDialog(null, -1);
				// Map screen: soft key 1 with command 116 starts the stage at slot 0, and soft key
				// 13 with command 117 leaves for the main menu.
				dialog.setSoftKey(1, 0);
				dialog.setSoftKey(13, 1);
				dialog.setSoftKeyCommand(1, 116);
				dialog.setSoftKeyCommand(13, 117);
				dialog.reset();
				break;
			}
			case 26: {
				break;
			}
			case 27: {
				showDialog(null, -1);
				if (levelMessages[currentStage] != -1) {
					if (stageIntroShown) {
						setPendingMessage(Platform.getText(131073),
								118, 4, 4);
					} else {
						setPendingMessage(
								Platform.getText(levelMessages[currentStage]),
								118, 4, 5);
					}
					// The first visit to a stage shows its own intro. Once stageIntroShown is set,
					// later visits get the shorter generic text.
					previousStageIntroShown = stageIntroShown;
					stageIntroShown = true;
				} else {
					changeScreen(28, false);
				}
				break;
			}
			case 28: {
				{
					// Stage run: loads board course*9 + slot with the stage's character, draws a
					// rival target and goes through loading screen 123 to screen 33.
					if (mode == 0) {
						int course = currentStage % 3;
						int character = currentStage / 3;
						// Board index is the stage's course times 9 plus the slot, so 0..26 for
						// courses 0..2 and slots 0..8. Bonus boards use 27..35 and the endings use
						// 36.
						int boardIndex = course * 9 + slot;
						int variant = 0;
						// The board variant depends on the character: 0 gives 4, 1 gives 5, 2
						// gives 6 and 3 gives 0.
						switch (currentStage / 3) {
							case 0: {
								variant = 4;
								break;
							}
							case 1: {
								variant = 5;
								break;
							}
							case 2: {
								variant = 6;
								break;
							}
							case 3: {
								variant = 0;
								break;
							}
						}
						releaseImages();
						Platform.freeMemory();
						board.load(boardIndex, character, variant,
								boardResources[boardIndex], 0);
						pendingProgress = 1;
						scores[0] = 0;
						Board.state[30] = 0;
						// The rival level starts from the board's Board.state[22]. dir 0 or 2
						// lowers it by one, 1 or 3 raises it, and 4 keeps it. One roll in ten, a
						// roll of 7, adds 2..4 more.
						int level = Board.state[22];
						int dir = (nextRandom() >> 5) % 5;
						int roll = nextRandom() % 10;
						int bonusSteps = nextRandom() % 3 + 2;
						switch (dir) {
							case 0: {
								level--;
								break;
							}
							case 1: {
								level++;
								break;
							}
							case 2: {
								level--;
								break;
							}
							case 3: {
								level++;
								break;
							}
						}
						if (roll == 7) {
							level += bonusSteps;
						}
						int extra = 0;
						int extraMax;
						if ((extraMax = Board.state[44]) > 0) {
							// extra is 0..extraMax-1, and it stays 0 when Board.state[44] is not
							// positive.
							extra = nextRandom() % extraMax;
						}

						if (level == 1) {
							level++;
						}
						if (level > 9) {
							level = 9;
						}
						// Target score falls by 100 per level above 1 and rises by 20 per extra.
						// With level 3 and extra 2 the target is 1000 - 200 + 40 = 840. Level 1 is
						// bumped to 2 and the cap is 9, so the base lies between 200 and 900.
						scores[1] = 1000 - (level - 1) * 100 + extra * 20;
						rivalLevel = level;
						stateValues[7] = course;
						Board.state[45] = scores[1];
						nextScreenAfterBoard = 33;
						changeScreen(123, false);
					} else {
						// Match: loads board selectedCourse*9 + multiplayerSlot, played with the
						// current player's character.
						int boardIndex = selectedCourse * 9 + multiplayerSlot;
						releaseImages();
						Platform.freeMemory();
						board.load(boardIndex, selections[currentPlayer], 0,
								boardResources[boardIndex], 0);
						pendingProgress = 1;
						matchScores[0] = 0;
						matchScores[1] = 0;
						matchScores[2] = 0;
						matchScores[3] = 0;
						Board.state[30] = 0;
						stateValues[7] = selectedCourse;
						nextScreenAfterBoard = 33;
						changeScreen(123, false);
					}
					break;
				}
			}
			case 29: {
				// Stage run only: board trigger 19 plays for 2 s, then update moves on to screen
				// 30.
				if (mode == 0) {
					Board.trigger(19);
					waitTimer = 2000;
					break;
				}
				break;
			}
			case 30: {
				{
					String[] args = {
							rivalLevel + ""
					};
					String text = Platform.format(
							Platform.getText(131118), args);
					// Command 124 continues to screen 31.
					setPendingMessage(text, 124, 4, 5);
				}
				break;
			}
			case 31: {
				// Board trigger 20 plays for 2.5 s, then update moves on to screen 33.
				Board.trigger(20);
				waitTimer = 2500;
				Platform.freeMemory();
				break;
			}
			case 32: {
				break;
			}
			case 33: {
				{
					if (mode == 0) {
						// Only stage 0 shows per-board tips, and only when a tip id exists.
						// Otherwise play screen 36 follows directly.
						if (currentStage == 0 && tipMessages != null
								&& tipMessages[slot] != -1) {
							setPendingMessage(
									Platform.getText(tipMessages[slot]),
									119, 4, 4);
						} else {
							changeScreen(36, false);
						}
					} else {
						String[] args = {
								(currentPlayer + 1) + ""
						};
						// Command 119 on either message starts play screen 36.
						setPendingMessage(
								Platform.format(Platform.getText(196613),
										args), 119, 4, 5);
					}
					break;
				}
			}
			case 34: {
				{
					// Board.state[23] == 1 takes precedence over the score comparison. In a stage
					// run, command 121 then routes to bonus screen 44 instead of the results.
					if (Board.state[23] == 1) {
						setPendingMessage(Platform.getText(131090), 121,
								4, 5);
					} else if (mode == 0) {
						if (scores[0] < scores[1]) {
							// Icon 1 goes with a loss and icon 2 with a win; a draw uses the
							// shared icon.
							setPendingMessage(Platform.getText(131093),
									121, 4, 1);
						} else if (scores[0] == scores[1]) {
							setPendingMessage(Platform.getText(131092),
									121, 4, 5);
						} else {
							setPendingMessage(Platform.getText(131091),
									121, 4, 2);
						}
					} else {
						String[] args = {
								Board.state[23] + "", Board.state[30] + ""
						};
						setPendingMessage(
								Platform.format(Platform.getText(131094),
										args), 121, 4, 5);
					}
					break;
				}
			}
			case 35: {
				break;
			}
			case 36: {
				// Play screen: Board.state[9] becomes 9 and soft keys 9 are set before update
				// starts ticking the board with input.
				Board.state[9] = 9;
				previousLeader = leader;
				Platform.freeMemory();
				Platform.setSoftKeys(9, 0);
				break;
			}
			case 37: {
				flashTimer = 0;
				resultTimer = 0;
				// Results backdrop with command 122 to continue; paintResults draws the rows over
				// it.
				showDialog(Platform.getText(131107), 122);
				break;
			}
			case 38: {
				{
					showDialog(Platform.getText(131097), -1);
					if (mode == 0) {
						// Winning stage 11, the last, shows the final text. currentStage becomes
						// 12, which command 123 treats as the end of the run.
						if (currentStage == 11 && totals[0] >= totals[1]) {
							won = true;
							slot = -1;
							totals[0] = 0;
							totals[1] = 0;
							currentStage++;
							setPendingMessage(Platform.getText(131086),
									123, 4, 5);
						} else {
							// Ties count as wins. Totals and slot are cleared either way. A loss
							// is saved here, while a win is saved by command 123 after
							// currentStage has advanced.
							if (totals[0] >= totals[1]) {
								setPendingMessage(Platform.getText(131095),
										123, 4, 2);
								won = true;
							} else {
								setPendingMessage(Platform.getText(131096),
										123, 4, 1);
								won = false;
							}
							slot = -1;
							totals[0] = 0;
							totals[1] = 0;
							if (won) {
								currentStage++;
								stageIntroShown = false;
							} else {
								saveProgress();
							}
						}
					} else {
						// Finds the highest total. tie marks a later equal total and resets when a
						// higher total appears. Totals {30, 50, 50} give a draw, and {50, 50, 80}
						// give player 3.
						int best = 1;
						int bestValue = -1;
						int tie = 0;
						for (int i = 0; i < playerCount; i++) {
							if (playerTotals[i] > bestValue) {
								bestValue = playerTotals[i];
								best = i + 1;
								tie = 0;
							} else if (playerTotals[i] == bestValue) {
								tie = 1;
							}
						}

						String text;
						if (tie == 0) {
							String[] args = {
									best + ""
							};
							text = Platform.format(
									Platform.getText(131098), args);
						} else {
							text = Platform.getText(131092);
						}
						setPendingMessage(text, 123, 4, 5);
					}
					break;
				}
			}
			case 39: {
				// unlockMessages is indexed by the stage just won, since currentStage has already
				// advanced.
				showDialog(Platform.getText(131099), -1);
				setPendingMessage(
						Platform.getText(unlockMessages[currentStage - 1]),
						125, 4, 5);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Prepares screens 40..79: the bonus round of a stage run (44..52), the mode 2 grid rounds
	 * (60..68) and the challenge result.
	 */
	private void setUpResult() {
		switch (currentScreen) {
			case 44: {
				showDialog(Platform.getText(131109), -1);
				setPendingMessage(Platform.getText(131110), 130, 4, 5);
				break;
			}
			case 45: {
				saved = false;
				selectedSlot = 0;
				shuffleTimer = 3000;
				displayMask = completedMask;
				// The shuffle candidates are the slots not yet opened; once all nine are open,
				// every slot is eligible again. completedMask 0b101 gives candidates 1, 3, 4, 5,
				// 6, 7 and 8.
				if (completedMask != 511) {
					int free = 0;
					for (int i = 0; i < 9; i++) {
						if ((completedMask & 1 << i) == 0) {
							free++;
						}
					}

					shuffledIndices = new int[free];
					int next = 0;
					for (int i = 0; i < 9; i++) {
						if ((completedMask & 1 << i) == 0) {
							shuffledIndices[next] = i;
							next++;
						}
					}
				} else {
					shuffledIndices = new int[9];
					for (int i = 0; i < 9; i++) {
						shuffledIndices[i] = i;
					}
				}
				showDialog(Platform.getText(131111), -1);
				break;
			}
			case 46: {
				{
					String text = null;
					// displayMask holds the mask from before this shuffle. 0 means this is the
					// first bonus slot ever. 511 now but not before means this pick completed the
					// set. A slot missing from displayMask is new, and an old slot goes straight
					// to loading its board.
					if (displayMask == 0) {
						String[] args = {
								(selectedSlot + 1) + ""
						};
						text = Platform.format(
								Platform.getText(131115), args);
					} else if (completedMask == 511 && displayMask != 511) {
						text = Platform.getText(131116);
					} else {
						if ((displayMask & 1 << selectedSlot) == 0) {
							String[] args = {
									(selectedSlot + 1) + ""
							};
							text = Platform.format(
									Platform.getText(131117), args);
						} else {
							changeScreen(126, false);
						}
					}
					if (text != null) {
						setPendingMessage(text, 131, 4, 5);
					}
					break;
				}
			}
			case 48:
			case 65: {
				// Bonus play screens set Board.state[9] to 1 instead of the 9 used in match play.
				Board.state[9] = 1;
				Platform.freeMemory();
				Platform.setSoftKeys(9, 0);
				break;
			}
			case 49: {
				{
					String text;
					// The score is not a new best only when it does not beat the stored best and
					// no best was saved earlier in this round; an equal score keeps the old best.
					if (!saved && lastBonusScore <= bestBonusScores[selectedSlot]) {
						text = Platform.getText(131114);
					} else {
						saved = true;
						text = Platform.getText(131113);
						bestBonusScores[selectedSlot] = lastBonusScore;
					}
					if (!unlocked) {
						// The sum of all nine bests goes to engine.submit(0, ...) each time,
						// whether or not it changed.
						int sum = 0;
						for (int i = 0; i < 9; i++) {
							sum += bestBonusScores[i];
						}

						engine.submit(0,
								new int[] {
								sum
						}, null);
						if (Platform.getFeature(3) != null) {
							awardPoints(lastBonusScore);
						}
					}
					showDialog(Platform.getText(131111), -1);
					setPendingMessage(text, 133, 4, 5);
					break;
				}
			}
			case 51: {
				Platform.freeMemory();
				Platform.setSoftKeys(9, 0);
				break;
			}
			case 52: {
				{
					// For chosenIndex 3 a lower value beats the best, otherwise a higher one does.
					// Outcome 2 reports a beaten best and 1 a best not beaten, picking the row of
					// messageKeys; a value equal to the best counts as not beaten.
					int idx = chosenIndex - 1;
					int target = bestScores[idx];
					int value = Board.state[30];
					String[] args = {
							value + ""
					};
					int outcome;
					if (chosenIndex == 3) {
						if (value < target) {
							outcome = 2;
						} else {
							outcome = 1;
						}
					} else if (value > target) {
						outcome = 2;
					} else {
						outcome = 1;
					}
					setPendingMessage(Platform.format(
							Platform.getText(messageKeys[outcome][idx]),
							args), 193, 4, 5);
					break;
				}
			}
			case 60: {
				showDialog(Platform.getText(131111), -1);
				if (completedMask == 0) {
					// A first round with no slot open yet opens slot 0, so the grid has a cell to
					// start from.
					completedMask |= 1;
					selectedSlot = 0;
					setPendingMessage(Platform.getText(196610), 134, 4,
							4);
				} else {
					setPendingMessage(Platform.getText(196608), 134, 4,
							4);
				}
				break;
			}
			case 61: {
				// No cell is highlighted until gridTimer runs out and update picks the first
				// opened slot.
				selectedSlot = -1;
				gridTimer = 1500;
				showDialog(Platform.getText(131111), -1);
				break;
			}
			case 62: {
				saved = false;
				highlightTimer = 1500;
				showDialog(Platform.getText(131111), -1);
				break;
			}
			case 63: {
				showDialog(Platform.getText(131111), -1);
				setPendingMessage(Platform.getText(196609), 139, 4,
						4);
				break;
			}
			case 66: {
				{
					String text;
					if (!saved && lastBonusScore <= bestBonusScores[selectedSlot]) {
						text = Platform.getText(131114);
					} else {
						saved = true;
						text = Platform.getText(131113);
						bestBonusScores[selectedSlot] = lastBonusScore;
					}
					if (!unlocked) {
						int sum = 0;
						for (int i = 0; i < 9; i++) {
							sum += bestBonusScores[i];
						}

						engine.submit(0,
								new int[] {
								sum
						}, null);
						if (Platform.getFeature(3) != null) {
							awardPoints(lastBonusScore);
						}
					}
					setPendingMessage(text, 136, 4, 5);
					break;
				}
			}
			case 67: {
				saveProgress();
				flashTimer = 0;
				// resultTimer runs for 1.5 s only when the player scored on this board.
				if (matchScores[0] > 0) {
					resultTimer = 1500;
				} else {
					resultTimer = 0;
				}
				showDialog(Platform.getText(131107), 137);
				break;
			}
			case 68: {
				{
					// Final mode 2 screen: it shows the sum of all bonus bests, and command 138
					// returns to the main menu.
					int sum = 0;
					for (int i = 0; i < 9; i++) {
						sum += bestBonusScores[i];
					}

					showDialog(Platform.getText(196611), -1);
					String[] args = {
							sum + ""
					};
					setPendingMessage(Platform.format(
							Platform.getText(196612), args), 138, 4, 5);
					break;
				}
			}
			default:
				break;
		}
	}

	/**
	 * Prepares ending screens 80..107. Each message's command moves on to the next screen, 81
	 * through 88 and 91 through 97, while 88 and 96 run 5 s cut scenes started by board triggers
	 * 17 and 18.
	 */
	private void setUpEnding() {
		switch (currentScreen) {
			case 81: {
				setPendingMessage(Platform.getText(196619), 150, 1, 0);
				break;
			}
			case 82: {
				setPendingMessage(Platform.getText(196620), 151, 2, 0);
				break;
			}
			case 83: {
				setPendingMessage(Platform.getText(196621), 152, 4, 5);
				break;
			}
			case 84: {
				setPendingMessage(Platform.getText(196622), 153, 0, 0);
				break;
			}
			case 85: {
				setPendingMessage(Platform.getText(196623), 154, 4, 5);
				break;
			}
			case 86: {
				setPendingMessage(Platform.getText(196624), 155, 3, 0);
				break;
			}
			case 87: {
				setPendingMessage(Platform.getText(196625), 156, 4, 5);
				break;
			}
			case 88: {
				Board.trigger(17);
				Platform.freeMemory();
				cutSceneTimer = 5000;
				break;
			}
			case 91: {
				setPendingMessage(Platform.getText(196626), 160, 4, 5);
				break;
			}
			case 92: {
				setPendingMessage(Platform.getText(196627), 161, 3, 0);
				break;
			}
			case 93: {
				setPendingMessage(Platform.getText(196628), 162, 2, 0);
				break;
			}
			case 94: {
				setPendingMessage(Platform.getText(196629), 163, 1, 0);
				break;
			}
			case 95: {
				setPendingMessage(Platform.getText(196630), 164, 0, 0);
				break;
			}
			case 96: {
				Board.trigger(18);
				Platform.freeMemory();
				cutSceneTimer = 5000;
				break;
			}
			case 97: {
				setPendingMessage(Platform.getText(196631), 165, 4, 5);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Prepares screens 108..130: the progress reset, the loading screens and the board loads for
	 * the bonus and challenge rounds.
	 */
	private void setUpExtra() {
		switch (currentScreen) {
			case 113: {
				// Confirmed reset: the run restarts at stage 0 and is saved, while the unlock
				// masks and best scores keep their values.
				currentStage = 0;
				slot = -1;
				totals[0] = 0;
				totals[1] = 0;
				enabledA = true;
				enabledB = true;
				bonusIntroPending = true;
				stageIntroShown = false;
				saveProgress();
				showDialog(Platform.getText(65541), -1);
				setPendingMessage(Platform.getText(65545), 189, -1, 0);
				break;
			}
			case 120:
			case 121:
			case 130:
				// Loading screens restart from step 0, and update then runs one loadImagesStep per
				// frame.
				loadStep = 0;
				Platform.freeMemory();
				break;

			case 124: {
				releaseImages();
				Platform.freeMemory();
				// Ending boards: board 36 with trigger 16 or 17, continuing to screen 80 or 90
				// after loading.
				board.load(36, 0, 0, boardResources[36], 0);
				Board.trigger(16);
				pendingProgress = 1;
				Platform.freeMemory();
				cutSceneTimer = 5000;
				nextScreenAfterBoard = 80;
				changeScreen(123, false);
				break;
			}
			case 125: {
				releaseImages();
				Platform.freeMemory();
				board.load(36, 0, 0, boardResources[36], 0);
				Board.trigger(17);
				pendingProgress = 1;
				Platform.freeMemory();
				cutSceneTimer = 5000;
				nextScreenAfterBoard = 90;
				changeScreen(123, false);
				break;
			}
			case 126: {
				{
					// Loads bonus board 27 + selectedSlot with the stage's character. The
					// best-score message waits until loading screen 123 has moved on to screen 47,
					// where update turns it into a dialog.
					int character = currentStage / 3;
					releaseImages();
					Platform.freeMemory();
					board.load(27 + selectedSlot, character, 0,
							boardResources[27 + selectedSlot], 0);
					pendingProgress = 1;
					String[] args = {
							bestBonusScores[selectedSlot] + ""
					};
					setPendingMessage(Platform.format(
							Platform.getText(131112), args), 132, 4, 5);
					nextScreenAfterBoard = 47;
					changeScreen(123, false);
					break;
				}
			}
			case 127: {
				releaseImages();
				String[] args = {
						bestBonusScores[selectedSlot] + ""
				};
				setPendingMessage(Platform.format(
						Platform.getText(131112), args), 135, 4, 5);
				Platform.freeMemory();
				board.load(27 + selectedSlot, selections[currentPlayer], 0,
						boardResources[27 + selectedSlot], 0);
				pendingProgress = 1;
				nextScreenAfterBoard = 64;
				changeScreen(123, false);
				break;
			}
			case 128: {
				break;
			}
			case 129: {
				{
					// Challenge board: board lastChoice with the first player's character and
					// chosenIndex as its third argument. Its intro message shows the current best
					// for that challenge.
					Board.state[9] = 9;
					releaseImages();
					int idx = chosenIndex - 1;
					int best = bestScores[idx];
					String[] args = {
							best + ""
					};
					setPendingMessage(Platform.format(
							Platform.getText(messageKeys[0][idx]), args),
							192, 4, 5);
					Platform.freeMemory();
					board.load(lastChoice, selections[0], chosenIndex,
							boardResources[lastChoice], 0);
					pendingProgress = 1;
					nextScreenAfterBoard = 50;
					changeScreen(123, false);
					break;
				}
			}
			default:
				break;
		}
	}

	/**
	 * Switches screens. It clears held and queued input, records the return screen for menus when
	 * remember is set, resets the menu, runs the setup for the id's range and updates the music.
	 * Setup code may call changeScreen again, in which case the last call decides the screen.
	 */
	private void changeScreen(int screen, boolean remember) {
		int previous = currentScreen;
		inputMask = 0;
		pendingCount = 0;
		currentScreen = screen;
		if (currentScreen >= 0 && currentScreen <= 18) {
			if (remember) {
				returnScreens[currentScreen] = previous;
			}
			screens[currentScreen].reset();
		}
		if (currentScreen <= 20) {
			setUpScreen();
		} else if (currentScreen >= 21 && currentScreen <= 39) {
			setUpPrompt();
		} else if (currentScreen >= 40 && currentScreen <= 79) {
			setUpResult();
		} else if (currentScreen >= 80 && currentScreen <= 107) {
			setUpEnding();
		} else if (currentScreen >= 108 && currentScreen <= 130) {
			setUpExtra();
		}
		updateMusic();
	}

	/**
	 * Draws the result rows over the dialog. Mode 0 shows player and rival ordered by totals, mode
	 * 1 shows the players by place, and mode 2 shows the single player's match score.
	 */
	private void paintResults(Graphics graphics) {
		int areaHeight = dialog.contentHeight;
		int rowCount = 0;
		int firstRow = 0;
		int[] values = null;
		int[] characters = new int[4];
		int[] order = new int[4];
		if (mode == 2) {
			rowCount = 1;
			firstRow = 0;
			values = matchScores;
			order[0] = 0;
			characters[0] = selections[0];
		} else if (mode == 0) {
			rowCount = 2;
			firstRow = 0;
			values = totals;
			characters[0] = currentStage / 3;
			characters[1] = 4;
			if (totals[0] >= totals[1]) {
				order[0] = 0;
				order[1] = 1;
			} else {
				order[0] = 1;
				order[1] = 0;
			}
		} else if (mode == 1) {
			// with more than two players the list pages every 1.5 s
			if (playerCount > 2) {
				if (time % 3000 > 1500) {
					rowCount = playerCount - 2;
					firstRow = 2;
				} else {
					rowCount = 2;
					firstRow = 0;
				}
			} else {
				rowCount = playerCount;
				firstRow = 0;
			}
			values = playerTotals;
			// rankOf inverts ranks so that order[n] is the player shown in place n. This relies on
			// ranks holding distinct values for the first playerCount players.
			int[] rankOf = new int[4];
			for (int p = 0; p < 4; p++) {
				if (ranks[p] >= 0) {
					rankOf[ranks[p]] = p;
				}
			}
			order[0] = rankOf[0];
			order[1] = rankOf[1];
			order[2] = rankOf[2];
			order[3] = rankOf[3];
			characters[0] = selections[0];
			characters[1] = selections[1];
			characters[2] = selections[2];
			characters[3] = selections[3];
		}

		// Each row is half the content height minus 6, and the first row starts so that both rows
		// with their spacing fill the area. A 100 px area gives 44 px rows at contentTop and
		// contentTop + 51.
		int rowHeight = (areaHeight >> 1) - 6;
		int rowY = dialog.contentTop + (areaHeight >> 1) - (rowHeight + 6);
		int rowW = width - 6;
		int textBase;
		// Vertical offset that centres one line of text in a row, never negative.
		if ((textBase = rowHeight - font.getHeight() >> 1) < 0) {
			textBase = 0;
		}

		for (int row = firstRow; row < firstRow + rowCount; row++) {
			int idx = order[row];
			int labelW = 0;
			graphics.setColor(16777215);
			graphics.fillRect(3, rowY, rowW, rowHeight);
			if (pictures != null) {
				if (pictures[characters[idx]] != null) {
					graphics.drawImage(pictures[characters[idx]], 6, rowY + 3,
							Graphics.LEFT | Graphics.TOP);
					labelW = pictures[characters[idx]].getWidth() + 3;
				} else {
					graphics.setColor(0);
					graphics.drawString(characterNames[characters[idx]], 6,
							rowY + textBase, Graphics.LEFT | Graphics.TOP);
					labelW = font.stringWidth(characterNames[characters[idx]]) + 3;
				}
			}
			// Only the row at place 0 gets the three-line highlight frame, so on the second page
			// of a four-player list no row is highlighted.
			if (row == 0) {
				graphics.setColor(16753284);
				graphics.drawRect(2, rowY - 1, rowW + 1, rowHeight + 1);
				graphics.drawRect(1, rowY - 2, rowW + 3, rowHeight + 3);
				graphics.setColor(0);
				graphics.drawRect(0, rowY - 3, rowW + 5, rowHeight + 5);
			} else {
				graphics.setColor(10944511);
				graphics.drawRect(2, rowY - 1, rowW + 1, rowHeight + 1);
				graphics.setColor(0);
				graphics.drawRect(1, rowY - 2, rowW + 3, rowHeight + 3);
			}
			graphics.setColor(0);
			if (mode != 0 && mode != 2) {
				graphics.drawString(playerNames[idx], 6 + labelW,
						rowY + textBase, Graphics.LEFT | Graphics.TOP);
			}

			// The score is right-aligned at x = rowW, the row's inner right edge.
			graphics.drawString("" + values[idx], 3 + rowW - 3, rowY + textBase,
					Graphics.RIGHT | Graphics.TOP);
			rowY += rowHeight + 6 + 1;
		}
	}

	/**
	 * Draws the 3 x 3 bonus grid centred in the dialog area. Cells are a quarter of the smaller of
	 * the content height and the width, so a 120 px area on a 176 px screen gives 30 px cells and
	 * a 90 px grid.
	 */
	private void paintGrid(Graphics graphics) {
		int areaHeight;

		int cellW;
		int cellH = cellW = (areaHeight = dialog.contentHeight) < width ? areaHeight >> 2
				: width >> 2;
		int gridW = cellW * 3;
		int gridH = cellH * 3;
		int gridX = width - gridW >> 1;
		int gridY = dialog.contentTop + (areaHeight - gridH >> 1);
		graphics.setColor(2892378);
		graphics.drawRect(gridX - 2, gridY - 2, gridW + 4, gridH + 4);
		graphics.setColor(10944511);
		graphics.drawRect(gridX - 1, gridY - 1, gridW + 2, gridH + 2);
		int cell = 0;
		for (int r = 0; r < 3; r++) {
			int x = gridX;
			for (int c = 0; c < 3; c++) {
				// The selected cell blinks between two colours every 256 ms while highlightTimer
				// runs, then stays solid. In mode 2, open cells after the selected one stay light
				// because they are still to be played, and the others are grey.
				if (cell == selectedSlot) {
					if (highlightTimer > 0) {
						if ((highlightTimer >> 8 & 1) != 0) {
							graphics.setColor(16753284);
						} else {
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(7386304);
					}
				} else if (mode == 2) {
					if (cell > selectedSlot
							&& (completedMask & 1 << cell) != 0) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(13027014);
					}
				} else {
					if ((completedMask & 1 << cell) != 0) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(13027014);
					}
				}

				graphics.fillRect(x, gridY, cellW, cellH);
				graphics.setColor(4295070);
				graphics.drawRect(x, gridY, cellW, cellH);
				// Open cells show their own image or, when it is missing, their number 1..9. Other
				// cells show images[15] when it is present.
				if ((completedMask & 1 << cell) != 0) {
					if (images[3 + cell] != null) {
						graphics.drawImage(images[3 + cell], x + (cellW >> 1),
								gridY + (cellH >> 1),
								Graphics.HCENTER | Graphics.VCENTER);
					} else {
						graphics.setColor(2892378);
						graphics.drawChar((char) ('1' + cell),
								x + (cellW >> 1),
								gridY + (cellH >> 1) - (font.getHeight() >> 1),
								Graphics.HCENTER | Graphics.TOP);
					}
				} else if (images[15] != null) {
					graphics.drawImage(images[15], x + (cellW >> 1),
							gridY + (cellH >> 1),
							Graphics.HCENTER | Graphics.VCENTER);
				}

				x += cellW;
				cell++;
			}
			gridY += cellH;
		}
	}

	/**
	 * While dialogSlide counts down, only a frame growing from the box centre is drawn; with 175
	 * ms left it is half the width and half the height. Afterwards the box is painted with its
	 * icon, whose bottom-right corner sits a sixteenth of the width in from the box's top-right,
	 * so the icon stands above the box.
	 */
	private void paintDialog(Graphics graphics) {
		if (dialogSlide > 0) {
			int w = dialogW * (350 - dialogSlide) / 350;
			int h = dialogH * (350 - dialogSlide) / 350;
			Screen.drawFrame(graphics, dialogX + (dialogW >> 1) - (w >> 1),
					dialogY + (dialogH >> 1) - (h >> 1), w, h, false, false);
			return;
		}

		int inset = dialogW >> 4;
		infoBox.paint(graphics, dialogX, dialogY);
		switch (infoIcon) {
			case 0:
			case 1:
			case 2:
			case 3: {
				// The board loads of screens 124 and 125 release the pictures before the ending
				// dialogs, which then show no picture.
				if (pictures == null) {
					break;
				}
				int width = pictures[infoIcon].getWidth();
				int height = pictures[infoIcon].getHeight();
				graphics.drawImage(pictures[infoIcon], dialogX + dialogW - inset,
						dialogY + inset, Graphics.RIGHT | Graphics.BOTTOM);
				graphics.setColor(4295070);
				graphics.drawRect(dialogX + dialogW - inset - width - 1,
						dialogY + inset - height - 1, width + 1, height + 1);
				break;
			}
			case 4: {
				graphics.drawImage(images[2], dialogX + dialogW - inset,
						dialogY + inset, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}
		}
	}

	/**
	 * Counts infoTimer down by the frame time while it is positive.
	 */
	private void tickDialog(int delta) {
		if (infoTimer > 0) {
			infoTimer -= delta;
		}
	}

	/**
	 * Draws the star bar just above the soft keys: a framed bar with two rows of four stars filled
	 * from starCounts for the character, and optionally the character's two-frame animation at its
	 * right end.
	 */
	private void paintStars(Graphics graphics, int character, boolean showCharacter,
			boolean flag2) {
		int pad = width >> 5;
		int gap = height >> 5;
		int barH = 16 + images[67].getHeight();
		int barW = width - (pad << 1);
		int barX = pad;
		int barY = height - Platform.getSoftKeyHeight() - barH - gap;
		Screen.drawFrame(graphics, barX, barY, barW, barH, false, false);
		if (showCharacter) {
			// images 44..51 hold two animation frames per character, switching every 512 ms.
			int frameIndex = 44 + character * 2 + (time >> 9 & 1);
			graphics.drawImage(images[frameIndex], barX + barW, barY + 7,
					Graphics.RIGHT | Graphics.BOTTOM);
		}

		Image leftEdge = images[67];
		Image midCap = images[68];
		Image star = images[69];
		Image empty = images[70];
		int pieceGap = leftEdge.getWidth() >> 3;
		// Width of one row, measured with the leftEdge piece: that piece, a gap, and four star
		// slots each followed by a gap. The gap is an eighth of that piece's width.
		int total = leftEdge.getWidth() + pieceGap + (star.getWidth() + pieceGap << 2);
		int leftX = barX + 7;
		// The left row starts 7 px inside the bar's left edge, and the right row ends 7 px inside
		// its right edge.
		int rightX = barX + barW - 7 - total;
		int midY = barY + (barH >> 1);
		graphics.drawImage(midCap, leftX, midY, Graphics.LEFT | Graphics.VCENTER);
		int leftStars = leftX + (midCap.getWidth() + pieceGap);
		graphics.drawImage(leftEdge, rightX, midY, Graphics.LEFT | Graphics.VCENTER);
		int rightStars = rightX + (leftEdge.getWidth() + pieceGap);
		for (int s = 0; s < 4; s++) {
			if (s < starCounts[character][0]) {
				graphics.drawImage(star, leftStars, midY,
						Graphics.LEFT | Graphics.VCENTER);
			} else {
				graphics.drawImage(empty, leftStars, midY,
						Graphics.LEFT | Graphics.VCENTER);
			}
			if (s < starCounts[character][1]) {
				graphics.drawImage(star, rightStars, midY,
						Graphics.LEFT | Graphics.VCENTER);
			} else {
				graphics.drawImage(empty, rightStars, midY,
						Graphics.LEFT | Graphics.VCENTER);
			}
			leftStars += star.getWidth() + pieceGap;
			rightStars += star.getWidth() + pieceGap;
		}
	}

	/**
	 * Draws the stage map: the background, one marker per stage and the star bar for the current
	 * stage's character.
	 */
	private void paintMap(Graphics graphics) {
		int character = currentStage / 3;
		graphics.setColor(0x5040);
		graphics.fillRect(0, 0, width, height);
		// Fixed drawing order of the 12 stages, which decides which marker lands on top where
		// markers overlap.
		int[] order = {
				3, 4, 5, 11, 2, 6, 1, 10, 0, 7, 9, 8,
		};
		int baseX = (width >> 1) - 44;
		int baseY = height >> 4;
		graphics.drawImage(images[110], baseX + mapPositions[0][0],
				baseY + mapPositions[0][1], Graphics.TOP | Graphics.LEFT);
		for (int n = 0; n < 12; n++) {
			int idx = order[n];
			int px = baseX + stagePositions[idx][0];
			int py = baseY + stagePositions[idx][1];
			// Stages already passed get the done marker, centred. The others get one of images
			// 102..109, two per character: the first for the character's first stage and the
			// second for its other two. Stage 4 uses 104 + 1 = 105.
			if (idx < currentStage) {
				if (images[114] != null) {
					graphics.drawImage(images[114], px, py,
							Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				int imgIdx = 102 + (idx / 3 << 1);
				if (idx % 3 > 0) {
					imgIdx++;
				}
				if (images[imgIdx] != null) {
					graphics.drawImage(images[imgIdx], px, py,
							Graphics.TOP | Graphics.LEFT);
				}
				// The current stage blinks an overlay every 256 ms.
				if (idx == currentStage && (time >> 8 & 1) != 0
						&& images[112] != null) {
					graphics.drawImage(images[112], px, py,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		paintStars(graphics, character, false, true);
	}

	/**
	 * Draws a load bar at percent. plain gives a white screen with a black frame; otherwise a
	 * coloured background, a bevelled frame and a two-tone fill are drawn.
	 */
	private void paintPanel(Graphics graphics, int percent, boolean plain) {
		// The bar's left edge is 3/16 of the width in. The bar is 5/8 of the width wide and 3/32
		// of that tall. At width 176 that gives x 33, width 110, height 9, and 50% fills 55.
		int panelX = (width >> 3) + (width >> 4);
		int panelY = (height >> 1) + (height >> 6) + 3 + 2;
		int panelW;
		int panelHeight = ((panelW = width - (panelX << 1)) >> 4)
				+ (panelW >> 5);
		int fillW = percent * panelW / 100;
		if (!plain) {
			graphics.setColor(2915737);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(1313804);
			graphics.fillRect(panelX - 3 + 1, panelY - 3 + 1, panelW + 6,
					panelHeight + 6);
			graphics.setColor(2892378);
			graphics.drawRect(panelX - 3, panelY - 3, panelW + 6 - 1,
					panelHeight + 6 - 1);
			graphics.setColor(10944511);
			graphics.drawRect(panelX - 3 + 1, panelY - 3 + 1, panelW + 6 - 3,
					panelHeight + 6 - 3);
			graphics.setColor(8389636);
			graphics.drawRect(panelX - 3 + 2, panelY - 3 + 2, panelW + 6 - 5,
					panelHeight + 6 - 5);
			graphics.setColor(16735813);
			graphics.fillRect(panelX, panelY, fillW, panelHeight);
			graphics.setColor(15408896);
			graphics.fillRect(panelX, panelY + 2, fillW, panelHeight - 3);
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0);
			graphics.drawRect(panelX - 2, panelY - 2, panelW + 4 - 1,
					panelHeight + 4 - 1);
			graphics.fillRect(panelX, panelY, fillW, panelHeight);
		}
	}

	/**
	 * Draws one frame for the current id. A pending progress value comes first. Nothing is drawn
	 * on board loading screen 123, or while a message waits for update to build its dialog.
	 * Otherwise the screen's own content is painted.
	 */
	public final void paintScreen(Graphics graphics) {
		int percent;
		if (skipNextPaint) {
			skipNextPaint = false;
			return;
		}

		// A pending progress value is drawn once and then cleared, and showProgress calls repaint
		// right after setting it.
		if (pendingProgress > 0) {
			if (currentScreen == 1) {
				paintPanel(graphics, pendingProgress, true);
			} else {
				paintPanel(graphics, pendingProgress, false);
			}
			pendingProgress = 0;
			return;
		}

		if (currentScreen == 123) {
			return;
		}

		if (pendingMessage != null) {
			return;
		}

		switch (currentScreen) {
			case 20: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, width, height);
				graphics.drawImage(images[0], width >> 1, height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case 25: {
				paintMap(graphics);
				break;
			}
			case 26: {
				paintMap(graphics);
				break;
			}
			case 27:
			case 32:
			case 35:
			case 38:
			case 39:
			case 44:
			case 46:
			case 60:
			case 63:
			case 68:
			case 113: {
				dialog.paint(graphics, 0, 0);
				paintDialog(graphics);
				break;
			}
			case 29:
			case 31:
			case 36:
			case 48:
			case 51:
			case 65:
			case 80:
			case 88:
			case 90:
			case 96:
			case 102:
			case 104:
			case 106: {
				board.paint(graphics);
				break;
			}
			case 30:
			case 33:
			case 34:
			case 47:
			case 49:
			case 50:
			case 52:
			case 64:
			case 66:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 97:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115: {
				board.paint(graphics);
				paintDialog(graphics);
				break;
			}
			case 37:
			case 67: {
				dialog.paint(graphics, 0, 0);
				paintResults(graphics);
				break;
			}
			case 45:
			case 61:
			case 62: {
				dialog.paint(graphics, 0, 0);
				paintGrid(graphics);
				break;
			}
			case 110: {
				engine.paint(graphics);
				break;
			}
			case 111: {
				if (Platform.getFeature(5) != null) {
					ExtraScreen.paint(graphics);
				}
				break;
			}
			case 112: {
				break;
			}
			case 120: {
				// Menu loading has 28 steps, so step 14 shows 50%; -1 marks completion and shows
				// 100.
				percent = loadStep * 100 / 28;
				if (loadStep == -1) {
					percent = 100;
				}
				paintPanel(graphics, percent, true);
				break;
			}
			case 121:
			case 130: {
				percent = loadStep * 100 / 28;
				if (loadStep == -1) {
					percent = 100;
				}
				paintPanel(graphics, percent, false);
				break;
			}
			case 123: {
				// Board loading counts 10 steps of 10% each.
				percent = loadStep * 10;
				if (loadStep == -1) {
					percent = 100;
				}
				paintPanel(graphics, percent, false);
				break;
			} default: {
				// Menu screen 14 also gets the star bar for the highlighted character.
				if (currentScreen >= 0 && currentScreen <= 18) {
					screens[currentScreen].paint(graphics, 0, 0);
				}
				if (currentScreen == 14) {
					paintStars(graphics, screens[14].selectedIndex, true, false);
				}
				break;
			}
		}
	}

	/**
	 * Replays the queued key events against the current screen's handler. The commands they cause
	 * are picked up later in update from the screens' update results.
	 */
	private void processInput() {
		for (int i = 0; i < pendingCount; i++) {
			int key = pendingKeys[i];
			int state = pendingKeyStates[i];
			switch (currentScreen) {
				case 25: {
					dialog.keyEvent(key, state);
					// stage selection with 4 and 6 while unlocked
					if (unlocked) {
						int mapped = Platform.mapKey(key);
						if (state == 0) {
							if (key != Canvas.KEY_NUM4 && mapped != Canvas.KEY_NUM4) {
								if (key == Canvas.KEY_NUM6
										|| mapped == Canvas.KEY_NUM6) {
									currentStage++;
								}
							} else {
								currentStage--;
							}
						}
						if (currentStage < 0) {
							currentStage = 0;
						}
						if (currentStage >= 12) {
							currentStage = 11;
						}
					}
					break;
				}
				case 27:
				case 30:
				case 32:
				case 33:
				case 34:
				case 35:
				case 38:
				case 39:
				case 44:
				case 46:
				case 47:
				case 49:
				case 50:
				case 52:
				case 60:
				case 63:
				case 64:
				case 66:
				case 68:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 97:
				case 100:
				case 101:
				case 103:
				case 105:
				case 107:
				case 113:
				case 115: {
					infoBox.keyEvent(key, state);
					break;
				}
				case 36:
				case 48:
				case 51:
				case 65:
				case 102:
				case 104:
				case 106: {
					// Key 9 arriving in state 3 on a play screen asks for the pause menu in this
					// same update.
					if (state == 3 && key == 9) {
						pauseRequested = true;
					}
					break;
				}
				case 37:
				case 45:
				case 67: {
					dialog.keyEvent(key, state);
					break;
				}
				case 110: {
					engine.keyEvent(key, state);
					break;
				}
				case 111: {
					if (Platform.getFeature(5) != null) {
						ExtraScreen.keyEvent(key, state);
					}
					break;
				}
				case 112: {
					break;
				}
				default: {
					if (currentScreen >= 0 && currentScreen <= 18) {
						screens[currentScreen].keyEvent(key, state);
					}
					break;
				}
			}

			// While unlocked, a # press on any screen, once a board exists, sets Board.state[30]
			// to 1000 and fires board trigger 9.
			if (state == 0 && key == Canvas.KEY_POUND && unlocked
					&& board != null) {
				Board.state[30] = 1000;
				Board.trigger(9);
			}
		}
	}

	/**
	 * Sets both volumes to 3 or to 0, then starts or stops the music to match.
	 */
	private void setSound(boolean on) {
		soundOn = on;
		if (on) {
			Platform.setMusicVolume(3);
			Platform.setEffectsVolume(3);
		} else {
			Platform.setMusicVolume(0);
			Platform.setEffectsVolume(0);
		}

		updateMusic();
	}

	/**
	 * Carries out a soft-key or item command whose id is in command[1]. Ids 0..18 without a case
	 * of their own open that menu screen and remember the return screen.
	 */
	private void handleCommand(int[] command) {
		switch (command[1]) {
			case 102:
				Platform.freeMemory();
				// Play screens resume by plain assignment, keeping the board and its state without
				// running their setup again, so the soft keys are restored here by hand. Other
				// screens go through changeScreen, after the info dialog is reset for 47, 64, 100
				// and 129.
				switch (previousScreen) {
					case 36:
					case 48:
					case 51:
					case 65:
						Platform.setSoftKeys(9, 0);
						currentScreen = previousScreen;
						break;
					case 47:
					case 64:
					case 100:
					case 129:
						infoBox.reset();
					default:
						changeScreen(previousScreen, false);
						break;
				}
				updateMusic();
				break;
			case 103:
				showMainMenu();
				break;
			case 104:
				// Language picked from the first-run list: apply it, save it, then go on to sound
				// prompt 2.
				settingsLanguage = screens[1].selectedIndex;
				applyLanguage(settingsLanguage);
				saveSettings();
				changeScreen(2, false);
				break;
			case 105:
				// Language picked from options list 6: apply it, save it and return to options 4.
				settingsLanguage = screens[6].selectedIndex;
				applyLanguage(settingsLanguage);
				saveSettings();
				changeScreen(4, false);
				break;
			case 106:
				// New stage run from stage 0 with one player; it goes to the map.
				mode = 0;
				playerCount = 1;
				pickCount = 0;
				pickedMask = 0;
				currentStage = 0;
				leader = 0;
				previousLeader = 0;
				scores[0] = 0;
				scores[1] = 0;
				totals[0] = 0;
				totals[1] = 0;
				changeScreen(25, false);
				break;
			case 107:
				// Match: playerCount stays 0 until screen 12 sets it, and all ranks start at -1.
				mode = 1;
				playerCount = 0;
				pickCount = 0;
				pickedMask = 0;
				matchScores[0] = 0;
				matchScores[1] = 0;
				matchScores[2] = 0;
				matchScores[3] = 0;
				playerTotals[0] = 0;
				playerTotals[1] = 0;
				playerTotals[2] = 0;
				playerTotals[3] = 0;
				ranks[0] = -1;
				ranks[1] = -1;
				ranks[2] = -1;
				ranks[3] = -1;
				changeScreen(12, true);
				break;
			case 108:
				mode = 2;
				playerCount = 1;
				pickCount = 0;
				pickedMask = 0;
				matchScores[0] = 0;
				playerTotals[0] = 0;
				changeScreen(14, true);
				break;
			case 110:
				mode = 0;
				// Continue: a slot in progress loads its board again, positive totals otherwise
				// show the results, and anything else opens the map.
				if (slot >= 0 && slot < 9) {
					changeScreen(28, false);
				} else if (totals[0] > 0) {
					changeScreen(37, false);
				} else {
					changeScreen(25, false);
				}
				break;
			case 111:
				selectedCourse = screens[13].selectedIndex;
				// With several players, screen 16 announces whose pick is next before screen 14.
				if (playerCount > 1) {
					changeScreen(16, true);
				} else {
					changeScreen(14, true);
				}
				break;
			case 112:
				playerCount = screens[12].selectedIndex + 1;
				pickCount = 0;
				pickedMask = 0;
				changeScreen(13, true);
				break;
			case 113: {
				pickCount++;
				int picked = screens[14].selectedIndex;
				pickedMask |= 1 << picked;
				// pickCount counts picks, so pick n lands in selections[n-1]. With playerCount
				// players the array needs playerCount entries, at most 4.
				selections[pickCount - 1] = picked;
				if (pickCount < playerCount) {
					changeScreen(16, false);
					break;
				}

				if (mode == 2) {
					changeScreen(61, true);
				} else if (mode == 3) {
					changeScreen(129, false);
				} else if (mode == 1) {
					multiplayerSlot = 0;
					currentPlayer = 0;
					changeScreen(28, false);
				}
				break;
			}
			case 114:
				changeScreen(1, false);
				break;
			case 116:
				slot = 0;
				changeScreen(27, false);
				break;
			case 117:
				showMainMenu();
				break;
			case 118:
				changeScreen(28, false);
				break;
			case 119:
				changeScreen(36, false);
				break;
			case 120:
				changeScreen(28, false);
				break;
			case 121: {
				int next;
				if (mode == 0) {
					if (Board.state[23] == 1) {
						next = 44;
					} else {
						next = 37;
					}
				} else {
					// In the multi-player modes each player plays the board in turn. When
					// currentPlayer reaches playerCount, the results follow.
					currentPlayer++;
					if (currentPlayer >= playerCount) {
						next = 37;
					} else {
						next = 28;
					}
				}

				// The board is released, and loading screen 130 reloads the shared images before
				// the next screen.
				Board.release();
				nextScreenAfterLoad = next;
				changeScreen(130, false);
				break;
			}
			case 122:
				if (mode == 0) {
					saveProgress();
					// After the results, a stage run goes on to the next board until slot reaches
					// 9 and then ends the stage on 38. A match advances multiplayerSlot and starts
					// again with player 0.
					if (slot >= 9) {
						changeScreen(38, false);
					} else {
						changeScreen(28, false);
					}
				} else if (mode == 1) {
					currentPlayer = 0;
					multiplayerSlot++;
					if (multiplayerSlot >= 9) {
						changeScreen(38, false);
					} else {
						changeScreen(28, false);
					}
				}
				break;
			case 123:
				// A won run below stage 12 is saved and shows the unlock message when there is
				// one. Winning the final stage resets to stage 0, saves and returns to the menu,
				// and a loss goes back to the map.
				if (mode == 0) {
					if (won) {
						if (currentStage < 12) {
							saveProgress();
							// currentStage was already incremented on the win, so it is at least 1
							// here and unlockMessages is indexed by the stage just finished. A -1
							// entry means no bonus screen.
							if (unlockMessages[currentStage - 1] != -1) {
								changeScreen(39, false);
							} else {
								changeScreen(25, false);
							}
						} else {
							currentStage = 0;
							saveProgress();
							showMainMenu();
						}
					} else {
						changeScreen(25, false);
					}
				} else {
					showMainMenu();
				}
				break;
			case 124:
				changeScreen(31, false);
				break;
			case 125:
				changeScreen(25, false);
				break;
			case 130:
				changeScreen(45, false);
				break;
			case 131:
				changeScreen(126, false);
				break;
			case 132:
				changeScreen(48, false);
				break;
			case 133: {
				Board.release();
				nextScreenAfterLoad = 37;
				changeScreen(130, false);
				break;
			}
			case 134:
				changeScreen(62, false);
				break;
			case 135:
				changeScreen(65, false);
				break;
			case 136: {
				Board.release();
				nextScreenAfterLoad = 67;
				changeScreen(130, false);
				break;
			}
			case 137:
				// Mode 2 moves on to the next open slot after the current one; when none is left,
				// totals screen 68 ends the round.
				selectedSlot = nextCompletedSlot(selectedSlot);
				if (selectedSlot < 0) {
					changeScreen(68, false);
				} else {
					changeScreen(62, false);
				}
				break;
			case 138:
				showMainMenu();
				break;
			case 139:
				changeScreen(127, false);
				break;
			case 150:
				changeScreen(82, false);
				break;
			case 151:
				changeScreen(83, false);
				break;
			case 152:
				changeScreen(84, false);
				break;
			case 153:
				changeScreen(85, false);
				break;
			case 154:
				changeScreen(86, false);
				break;
			case 155:
				changeScreen(87, false);
				break;
			case 156:
				changeScreen(88, false);
				break;
			case 160:
				changeScreen(92, false);
				break;
			case 161:
				changeScreen(93, false);
				break;
			case 162:
				changeScreen(94, false);
				break;
			case 163:
				changeScreen(95, false);
				break;
			case 164:
				changeScreen(96, false);
				break;
			case 165:
				showMainMenu();
				break;
			case 170:
				break;
			case 171:
				break;
			case 172:
				break;
			case 173:
				break;
			case 174:
				break;
			case 180: {
				// The options sound choice, option 3 of screen 4, is read back after the player
				// changes it; command 196 does the same for option 2 of pause menu 0.
				if (screens[4].getOption(3) != 0) {
					setSound(true);
				} else {
					setSound(false);
				}
				break;
			}
			case 181:
				setSound(true);
				changeScreen(20, false);
				saveSettings();
				break;
			case 182:
				setSound(false);
				changeScreen(20, false);
				saveSettings();
				break;
			case 183:
				// With feature 3 the game is suspended before engine screen 110 opens.
				if (Platform.getFeature(3) != null) {
					Platform.suspendGame();
				}
				engine.open(0);
				changeScreen(110, true);
				break;
			case 184:
				Platform.suspendGame();
				changeScreen(111, true);
				break;
			case 185:
				Platform.suspendGame();
				changeScreen(112, true);
				break;
			case 186:
				break;
			case 187:
				changeScreen(113, false);
				break;
			case 189:
				changeScreen(4, false);
				break;
			case 191:
				inputMask = 0;
				// Returns from the unlock message to the saved play screen by assignment, leaving
				// the board as it was.
				currentScreen = savedScreen;
				Platform.freeMemory();
				Platform.setSoftKeys(9, 0);
				break;
			case 192:
				changeScreen(51, false);
				break;
			case 193: {
				int idx = chosenIndex - 1;
				int value = Board.state[30];
				// Records the challenge value as the new best only when it beats the stored one
				// and the game is not unlocked. chosenIndex 3 keeps the lowest value.
				if (!unlocked) {
					if (chosenIndex == 3) {
						if (value < bestScores[idx]) {
							bestScores[idx] = value;
						}
					} else {
						if (value > bestScores[idx]) {
							bestScores[idx] = value;
						}
					}
				}
				showMainMenu();
				break;
			}
			case 194:
				super.exitRequested = true;
				break;
			case 195:
				changeScreen(returnScreens[currentScreen], false);
				break;
			case 196: {
				if (screens[0].getOption(2) != 0) {
					setSound(true);
				} else {
					setSound(false);
				}
				break;
			}
			case 197:
				changeScreen(14, true);
				break;
			case 198:
				changeScreen(17, true);
				break;
			default:
				if (command[1] >= 0 && command[1] <= 18) {
					changeScreen(command[1], true);
				}
				break;
		}
	}

	/**
	 * Routes a screen's result. Type 1 is a game command. Otherwise id 5 goes back to the
	 * remembered screen and id 6 opens screen 18, whose keys exit or go back. A null result does
	 * nothing.
	 */
	private void handleScreenCommand(int[] command) {
		if (command != null) {
			if (command[0] == 1) {
				handleCommand(command);
			} else {
				switch (command[1]) {
					case 5:
						changeScreen(returnScreens[currentScreen], false);
						break;
					case 6:
						changeScreen(18, true);
						break;
				}
			}
		}
	}

	/**
	 * Advances one frame of delta ms, in an order that matters. Loading transitions come first,
	 * then board loading, which returns early after each step. Next a pending message becomes a
	 * dialog and the frame ends. Only after that do time, size, queued input, pausing and the
	 * screen logic run.
	 */
	public final void update(int delta) {
		// loading screens: a key press skips a frame, a finished load moves on
		if (currentScreen == 123 || currentScreen == 120
				|| currentScreen == 121 || currentScreen == 130
				|| currentScreen == 80 || currentScreen == 90) {
			if (skipFrame) {
				inputMask = 0;
				pendingCount = 0;
				skipFrame = false;
				skipNextPaint = true;
				return;
			}
			if (loadStep == -1) {
				switch (currentScreen) {
					case 80:
					case 81:
						loadStep = 6;
						break;
					case 120:
						// With one language, or with feature 7, there is no language choice;
						// otherwise a saved language skips screen 1.
						if (Platform.getLanguages().length <= 1
								|| Platform.getFeature(7) != null) {
							changeScreen(2, false);
						} else {
							if (settingsLanguage >= 0) {
								changeScreen(2, false);
							} else {
								changeScreen(1, false);
							}
						}
						loadStep = 28;
						break;
					case 121:
					case 130:
						changeScreen(nextScreenAfterLoad, false);
						loadStep = 28;
						break;
					case 123:
						updateMusic();
						changeScreen(nextScreenAfterBoard, false);
						loadStep = 11;
						break;
				}
			}
		}
		switch (currentScreen) {
			case 29:
			case 31:
			case 36:
			case 48:
			case 51:
			case 65:
			case 80:
			case 88:
			case 90:
			case 96:
			case 102:
			case 104:
			case 106:
			case 123:
				// Each call loads one more piece of the board, and a result below 11 means loading
				// goes on, so the frame ends here.
				loadStep = board.loadNext();
				if (loadStep < 11) {
					if (loadStep == 1) {
						Platform.stopMusic();
						stateValues[4] = -1;
					}
					// Progress shown is step*10 + 1. The +1 keeps step 0 above zero, because
					// paintScreen draws the panel only while pendingProgress is positive. Step 4
					// shows 41.
					pendingProgress = loadStep * 10 + 1;
					inputMask = 0;
					// Step 10 is the last board step. Marking -1 lets the 123 handler switch to
					// nextScreenAfterBoard on the following update.
					if (loadStep == 10) {
						loadStep = -1;
					}
					return;
				}
				break;
		}
		// The message becomes a dialog on a frame of its own with no time passing, so the screen
		// underneath starts with the dialog already in place.
		if (pendingMessage != null) {
			showInfoDialog(pendingMessage, pendingCommand, pendingIcon, pendingDuration);
			pendingMessage = null;
			return;
		}
		time += delta;
		lastInputMask = inputMask;
		width = Platform.getWidth();
		height = Platform.getHeight();
		if (pendingCount > 0) {
			processInput();
			pendingCount = 0;
		}
		if (pauseRequested && currentScreen != 20) {
			updateMusic();
			if (currentScreen > 18 && currentScreen != 110
					&& currentScreen != 112 && currentScreen != 113
					&& currentScreen != 120 && currentScreen != 121
					&& currentScreen != 130 && currentScreen != 20
					&& currentScreen != 111) {
				// Gameplay and dialog screens fall back to the pause menu 0, except the listed
				// engine, extra, load and reset screens. updateMusic sees pauseRequested still set,
				// so music stays off until it next runs.
				showPauseMenu();
			}
			pauseRequested = false;
		}
		switch (currentScreen) {
			case 20:
				if (introTimer > 0) {
					introTimer -= delta;
				} else {
					changeScreen(3, false);
				}
				break;
			case 25:
				handleScreenCommand(dialog.update(delta));
				break;
			case 26:
				break;
			case 27:
			case 32:
			case 35:
			case 38:
			case 39:
			case 44:
			case 46:
			case 60:
			case 63:
			case 68:
			case 113: {
				dialog.update(delta);
				// The dialog ignores input until its opening animation ends.
				if (dialogSlide > 0) {
					dialogSlide -= delta;
					break;
				}
				int[] cmd = infoBox.update(delta);
				tickDialog(delta);
				handleScreenCommand(cmd);
				break;
			}
			case 29:
			case 31:
				// The board runs in fixed 20 ms ticks on a clock kept between 140 ms behind and 20
				// ms ahead of time, so a long stall replays at most 7 ticks. With the clock 50 ms
				// behind, three ticks run and it ends 10 ms ahead.
				if (stateValues[5] < time - 140) {
					stateValues[5] = time - 140;
				}
				if (stateValues[5] > time + 20) {
					stateValues[5] = time + 20;
				}
				while (stateValues[5] < time) {
					stateValues[5] += 20;
					board.tick(0, 20);
				}
				if (waitTimer > 0) {
					waitTimer -= delta;
					if (waitTimer <= 0) {
						if (currentScreen == 29) {
							changeScreen(30, false);
						} else {
							changeScreen(33, false);
						}
					}
				}
				break;
			case 30:
			case 33:
			case 34:
			case 47:
			case 49:
			case 50:
			case 52:
			case 64:
			case 66:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 97:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115: {
				board.tick(0, delta);
				if (dialogSlide > 0) {
					dialogSlide -= delta;
					break;
				}
				int[] cmd = infoBox.update(delta);
				tickDialog(delta);
				handleScreenCommand(cmd);
				break;
			}
			case 36:
			case 48:
			case 51:
			case 65:
				if (stateValues[5] < time - 140) {
					stateValues[5] = time - 140;
				}
				if (stateValues[5] > time + 20) {
					stateValues[5] = time + 20;
				}
				while (stateValues[5] < time) {
					stateValues[5] += 20;
					// The fixed-step loop goes on until a tick returns 11 or # (0x1000, set only
					// while unlocked) is held; either one ends the board.
					if (board.tick(inputMask, 20) != 11
							&& (inputMask & 0x1000) == 0) {
						continue;
					}
					inputMask = 0;
					// The challenge board submits the value 10 through the engine when feature 3
					// exists, then shows the challenge result on screen 52.
					if (currentScreen == 51) {
						if (Platform.getFeature(3) != null) {
							engine.submit(-1,
									new int[] {
									10
							}, null);
						}
						changeScreen(52, false);
						break;
					}
					if (currentScreen == 36) {
						if (mode == 0) {
							// The board score joins both running totals, and the rival's target
							// counts as its score for the board.
							scores[0] = Board.state[30];
							totals[0] += scores[0];
							totals[1] += scores[1];
							awardPoints(scores[0]);
							// leader records who leads. Screen 37 flashes when it differs from
							// previousLeader.
							if (totals[0] >= totals[1]) {
								leader = 0;
							} else {
								leader = 1;
							}
							// slot advances before the screen change and the save, so a reload
							// resumes at the next board.
							slot++;
							changeScreen(34, false);
							saveProgress();
						} else {
							matchScores[currentPlayer] = Board.state[30];
							playerTotals[currentPlayer] += matchScores[currentPlayer];
							awardPoints(Board.state[30]);
							// Players past playerCount keep rank -1, which paintResults skips when
							// it inverts ranks into display order.
							ranks[0] = -1;
							ranks[1] = -1;
							ranks[2] = -1;
							ranks[3] = -1;
							// Rank is the number of players ahead: anyone with a higher score,
							// plus anyone with an equal score and a lower index. Ranks therefore
							// come out distinct, 0..playerCount-1. For scores {50, 80, 50} the
							// ranks are {1, 0, 2}.
							for (int i1 = 0; i1 < playerCount; i1++) {
								ranks[i1] = 0;
								for (int i2 = 0; i2 < playerCount; i2++) {
									if (i2 != i1) {
										if (playerTotals[i2] > playerTotals[i1]) {
											ranks[i1]++;
										} else if (playerTotals[i2] == playerTotals[i1]
												&& i1 > i2) {
											ranks[i1]++;
										}
									}
								}
							}
							changeScreen(34, false);
						}
						break;
					}
					if (currentScreen == 48) {
						if (mode == 0) {
							// The bonus score of a stage run is added to the player's board score
							// and total, not to the rival's.
							scores[0] += Board.state[30];
							totals[0] += Board.state[30];
							lastBonusScore = Board.state[30];
							awardPoints(Board.state[30]);
							if (totals[0] >= totals[1]) {
								leader = 0;
							} else {
								leader = 1;
							}
						}
						changeScreen(49, false);
						break;
					}
					if (currentScreen != 65) {
						continue;
					}
					// Screen 65, the mode 2 bonus board, stores its score for player 0 and moves
					// on to its result on screen 66.
					matchScores[0] = Board.state[30];
					playerTotals[0] += matchScores[0];
					lastBonusScore = matchScores[0];
					changeScreen(66, false);
					break;
				}
				// secret key sequence unlocks every mode
				if (currentScreen == 36
						&& (cheatCode & 0xfffffff) == 102982519) {
					// The 0xfffffff mask keeps the last seven keys. On a match the screen becomes
					// 115 by assignment, so the board stays loaded, and command 191 returns to it.
					cheatCode = 0;
					unlocked = true;
					characterMask = 15;
					completedMask = 511;
					courseMask = 7;
					unlockedB = 7;
					savedScreen = currentScreen;
					currentScreen = 115;
					setPendingMessage(Platform.getText(196650), 191, -1,
							0);
					return;
				}
				break;
			case 37: {
				int[] cmd = dialog.update(delta);
				// The flash starts only when the delay ends and the lead has changed since the
				// last board.
				if (resultTimer > 0) {
					resultTimer -= delta;
					if (resultTimer <= 0 && leader != previousLeader) {
						flashTimer = 1500;
					}
				} else if (flashTimer > 0) {
					flashTimer -= delta;
				}
				handleScreenCommand(cmd);
				break;
			}
			case 45: {
				dialog.update(delta);
				if (shuffleTimer > 0) {
					shuffleTimer -= delta;
					int shuffleStep;
					// A new slot is drawn each time the timer crosses a 128 ms step, about 23
					// draws in 3 s, so the highlight jumps around before it settles.
					if ((shuffleStep = shuffleTimer >> 7) != lastShuffleStep) {
						int pick = nextRandom() % shuffledIndices.length;
						selectedSlot = shuffledIndices[pick];
						lastShuffleStep = shuffleStep;
					}
					if (shuffleTimer <= 0) {
						highlightTimer = 1500;
					}
				} else {
					if (highlightTimer > 0) {
						highlightTimer -= delta;
					} else {
						// The slot landed on becomes open when the blink ends, before screen 46
						// reports it.
						if ((completedMask & 1 << selectedSlot) == 0) {
							completedMask |= 1 << selectedSlot;
						}
						changeScreen(46, false);
					}
				}
				break;
			}
			case 61: {
				dialog.update(delta);
				if (gridTimer > 0) {
					gridTimer -= delta;
				} else {
					// Starts at the lowest open slot, and the first visit goes through intro
					// screen 60.
					selectedSlot = nextCompletedSlot(-1);
					if (bonusIntroPending) {
						bonusIntroPending = false;
						changeScreen(60, false);
					} else {
						changeScreen(62, false);
					}
				}
				break;
			}
			case 62: {
				dialog.update(delta);
				if (highlightTimer > 0) {
					highlightTimer -= delta;
				} else {
					// With no later open slot and the set incomplete, message 63 comes before the
					// board; otherwise the board of the highlighted slot loads directly.
					if (nextCompletedSlot(selectedSlot) < 0
							&& completedMask != 511) {
						changeScreen(63, false);
					} else {
						changeScreen(127, false);
					}
				}
				break;
			}
			case 67: {
				int[] cmd = dialog.update(delta);
				if (resultTimer > 0) {
					resultTimer -= delta;
				}
				handleScreenCommand(cmd);
				break;
			}
			case 80:
			case 88:
			case 90:
			case 96:
				// Same 20 ms fixed-step clamp, with no input. cutSceneTimer then moves each cut
				// scene on.
				if (stateValues[5] < time - 140) {
					stateValues[5] = time - 140;
				}
				if (stateValues[5] > time + 20) {
					stateValues[5] = time + 20;
				}
				while (stateValues[5] < time) {
					stateValues[5] += 20;
					board.tick(0, 20);
				}
				if (cutSceneTimer > 0) {
					cutSceneTimer -= delta;
					if (cutSceneTimer <= 0) {
						if (currentScreen == 80) {
							changeScreen(81, false);
						} else if (currentScreen == 88) {
							changeScreen(25, false);
						} else if (currentScreen == 90) {
							changeScreen(91, false);
						} else if (currentScreen == 96) {
							changeScreen(97, false);
						}
					}
				}
				break;
			case 102:
			case 104:
			case 106: {
				int mask;
				// Each screen watches one key: 102 bit 64, 104 bit 128, and 106 bit 1024, while
				// 106 also passes 64 and 128 on to the board. All other bits are masked out.
				if (currentScreen == 102) {
					inputMask &= 64;
					mask = 64;
				} else if (currentScreen == 104) {
					inputMask &= 128;
					mask = 128;
				} else {
					inputMask &= 0x4c0;
					mask = 1024;
				}
				// keyStreak reaches 2 on the first update after the watched key is released.
				// Screens 102 and 104 then advance, while 106 sets holdTimer to 1, which runs out
				// in the same update and moves on to 107.
				if ((inputMask & mask) != 0) {
					keyStreak = 1;
				} else {
					if (keyStreak == 1) {
						keyStreak = 2;
					} else {
						keyStreak = 0;
					}
				}
				if (stateValues[5] < time - 140) {
					stateValues[5] = time - 140;
				}
				if (stateValues[5] > time + 20) {
					stateValues[5] = time + 20;
				}
				while (stateValues[5] < time) {
					stateValues[5] += 20;
					board.tick(inputMask, 20);
				}
				if (keyStreak > 1) {
					if (currentScreen == 102) {
						changeScreen(103, false);
					} else if (currentScreen == 104) {
						changeScreen(105, false);
					} else {
						keyStreak = 0;
						holdTimer = 1;
					}
				}
				if (holdTimer > 0) {
					holdTimer -= delta;
					if (holdTimer <= 0) {
						changeScreen(107, false);
					}
				}
				break;
			}
			case 110: {
				// The engine screen returns to the menu when its update reports 1.
				if (engine.update(delta) == 1) {
					Platform.resumeGame();
					changeScreen(3, false);
				}
				break;
			}
			case 111: {
				if (Platform.getFeature(5) != null) {
					int result;
					// An extra-screen result of 3 exits the game, and any other non-zero result
					// resumes and returns to the menu.
					if ((result = ExtraScreen.update(delta)) == 3) {
						super.exitRequested = true;
					} else if (result != 0) {
						Platform.resumeGame();
						changeScreen(3, false);
					}
				}
				break;
			}
			case 112: {
				break;
			}
			case 120:
			case 121:
			case 130:
				loadImagesStep();
				break;
			default:
				if (currentScreen >= 0 && currentScreen <= 18) {
					handleScreenCommand(screens[currentScreen].update(delta));
					// On language screen 1 the soft-key label follows the highlighted language's
					// second table entry.
					if (currentScreen == 1) {
						int picked = screens[1].selectedIndex;
						if (lastSelected != picked) {
							lastSelected = picked;
							Platform.setSoftKeyLabel(0, this.languages[lastSelected][1]);
						}
					}
				}
				break;
		}
	}

	/**
	 * Receives a key event. On play screens it maps the key to input bits. Every event is queued
	 * for processInput, and for state 0 the key's low four bits are shifted into cheatCode.
	 */
	public final void onKey(int key, int state) {
		skipFrame = true;

		int mapped = Platform.mapKey(key);
		int bit = 0;

		// Number keys map to input bits. Keys 2, 4, 6 and 8 each set a low bit and a high bit, and
		// # gives 0x1000 only while unlocked.
		switch (mapped) {
			case Canvas.KEY_POUND: {
				if (unlocked) {
					bit = 4096;
				}
				break;
			}
			case Canvas.KEY_NUM0: {
				bit = 2048;
				break;
			}
			case Canvas.KEY_NUM1: {
				bit = 1;
				break;
			}
			case Canvas.KEY_NUM2: {
				bit = 16 | 256;
				break;
			}
			case Canvas.KEY_NUM3: {
				bit = 2;
				break;
			}
			case Canvas.KEY_NUM4: {
				bit = 64 | 4194304;
				break;
			}
			case Canvas.KEY_NUM5: {
				bit = 1024;
				break;
			}
			case Canvas.KEY_NUM6: {
				bit = 128 | 8388608;
				break;
			}
			case Canvas.KEY_NUM7: {
				bit = 4;
				break;
			}
			case Canvas.KEY_NUM8: {
				bit = 32 | 512;
				break;
			}
			case Canvas.KEY_NUM9: {
				bit = 8;
				break;
			}
		}

		switch (mapped) {
			case Canvas.KEY_NUM2: {
				bit |= 16;
				bit |= 256;
				break;
			}
			case Canvas.KEY_NUM4: {
				bit |= 64;
				bit |= 4194304;
				break;
			}
			case Canvas.KEY_NUM5: {
				bit |= 1024;
				break;
			}
			case Canvas.KEY_NUM6: {
				bit |= 128;
				bit |= 8388608;
				break;
			}
			case Canvas.KEY_NUM8: {
				bit |= 32;
				bit |= 512;
				break;
			}
		}

		if (currentScreen == 36 || currentScreen == 48 || currentScreen == 65
				|| currentScreen == 51 || currentScreen == 102
				|| currentScreen == 104 || currentScreen == 106) {
			// State 0 sets the key's bits and state 1 clears them; other states leave the mask
			// alone.
			switch (state) {
				case 0:
					inputMask |= bit;
					lastInputMask |= bit;
					break;
				case 1:
					inputMask &= ~bit;
					break;
			}
		}

		// Events beyond 16 in one frame are dropped.
		if (pendingCount < 16) {
			pendingKeys[pendingCount] = key;
			pendingKeyStates[pendingCount] = state;
			pendingCount++;
		}
		if (state == 0) {
			cheatCode <<= 4;
			cheatCode |= key & 0xf;
		}
	}

	/**
	 * Linear congruential step. The shifted value is kept as the new seed and its low 16 bits are
	 * returned, so results lie in 0..65535 and the callers' remainders fall in 0..n-1.
	 */
	public final int nextRandom() {
		seed = seed * 0x19660d + 0x3c6ef35f;
		seed >>= 16;
		return seed & 0xffff;
	}

	/**
	 * Registers soft keys 0..16 with the platform. It runs at load step 0 and again after each
	 * language change.
	 */
	private static void registerSoftKeys() {
		Platform.registerSoftKey(0, 3, null, 0);
		Platform.registerSoftKey(1, 2, null, 0);
		Platform.registerSoftKey(2, 4, null, 0);
		Platform.registerSoftKey(3, 5, null, 1);
		Platform.registerSoftKey(4, 6, null, 1);
		Platform.registerSoftKey(5, 7, null, 2);
		Platform.registerSoftKey(6, 8, null, 3);
		Platform.registerSoftKey(7, 9, null, 2);
		Platform.registerSoftKey(8, 10, null, 4);
		Platform.registerSoftKey(9, 11, Platform.loadImage(15400960), 2);
		Platform.registerSoftKey(10, 12, null, 0);
		Platform.registerSoftKey(11, 13, null, 2);
		Platform.registerSoftKey(12, 15, null, 0);
		Platform.registerSoftKey(13, 16, null, 2);
		Platform.registerSoftKey(14, 17, null, 0);
		Platform.registerSoftKey(15, 18, null, 0);
		Platform.registerSoftKey(16, 19, null, 0);
	}

	private void setFonts() {
		Screen.setFont(font);
		Screen.setTitleFont(titleFont);
	}

	/**
	 * Loads a language and rebuilds every menu so the texts are read again, with forced progress
	 * paints at 10, 30, 40, 70 and 100 percent.
	 */
	private void applyLanguage(int language) {
		Platform.freeMemory();
		showProgress(10);

		Platform.loadLanguage(language);
		showProgress(30);
		setFonts();

		showProgress(40);

		buildScreens();
		showProgress(70);
		registerSoftKeys();
		showProgress(100);
	}

	/**
	 * Creates menu screens 0..18 from the current language's texts, wiring each item to a command
	 * id or menu id that handleCommand reads. Screen 1 is built only with several languages and
	 * without feature 7, and screen 6 only with several languages.
	 */
	private void buildScreens() {
		Image[] logoImages = {
				images[1],
		};

		String[] ss = {Platform.getText(196616), Platform.getText(196615),};
		screens = null;
		screens = new Screen[19];
		int i;
		String[][] items;
		if (Platform.getLanguages().length > 1
				&& Platform.getFeature(7) == null) {
			languages = Platform.getLanguages();
			i = languages.length;
			screens[1] = new Screen();
			screens[1].init(0, i, 3);
			for (int j = 0; j < i; j++) {
				String s = languages[j][0];
				screens[1].setItem(j, 0, s, 104);
			}
			screens[1].setColors(16777215, 16777215);
			screens[1].frameStyle = 0;
			screens[1].drawBackground = false;
			screens[1].setSize(Platform.getWidth(), Platform.getHeight());
			screens[1].setSoftKey(0, 0);
			screens[1].setSoftKey(-1, 1);
		}

		screens[2] = new Screen();
		screens[2].init(1, 2, 3);
		screens[2].setItem(0, 1, null, -1);
		screens[2].setItem(1, 1, Platform.getText(65537), -1);
		screens[2].setColors(16777215, 16777215);
		screens[2].frameStyle = 0;
		screens[2].drawBackground = false;
		screens[2].setSize(Platform.getWidth(), Platform.getHeight());
		screens[2].setSoftKey(2, 0);
		screens[2].setSoftKey(7, 1);
		screens[2].setSoftKeyCommand(2, 181);
		screens[2].setSoftKeyCommand(7, 182);
		screens[3] = new Screen();
		screens[3].init(0, 7, 0);
		screens[3].setItem(0, 0, Platform.getText(65538), 11);
		// Main menu 3: item 1 opens the engine screen and item 3 the extra screen, the latter only
		// with feature 5. Item 4 stays unset.
		if (Platform.getFeature(3) != null) {
			screens[3].setItem(1, 0, Platform.getText(30), 183);
		} else {
			screens[3].setItem(1, 0, Platform.getText(57), 183);
		}
		screens[3].setItem(2, 0, Platform.getText(65539), 4);
		if (Platform.getFeature(5) != null) {
			screens[3].setItem(3, 0, Platform.getText(22), 184);
		}
		screens[3].setItem(5, 0, Platform.getText(65540), 5);
		screens[3].setItem(6, 0, Platform.getText(65550), 10);
		if (images[43] != null) {
			screens[3].setTitle(null, images[43], Graphics.HCENTER);
		} else {
			screens[3].setTitle(Platform.getText(66), null, Graphics.HCENTER);
		}
		screens[3].setSize(Platform.getWidth(), Platform.getHeight());
		screens[3].setSoftKey(0, 0);
		screens[3].setSoftKey(6, 1);
		screens[4] = new Screen();
		screens[4].init(0, 4, 0);
		screens[4].setItem(0, 0, Platform.getText(65541), 198);
		if (Platform.getLanguages().length > 1) {
			screens[4].setItem(2, 0, Platform.getText(65543), 6);
		}
		// Sound on and off choices; commands 180 and 196 read back option 3 here and option 2 of
		// pause menu 0.
		screens[4].setChoiceItem(3, Platform.getText(65542), null, ss, null, 180);
		screens[4].setTitle(Platform.getText(65539), null, Graphics.HCENTER);
		screens[4].setSize(Platform.getWidth(), Platform.getHeight());
		screens[4].setSoftKey(0, 0);
		screens[4].setSoftKey(5, 1);
		if (Platform.getLanguages().length > 1) {
			items = Platform.getLanguages();
			i = items.length;
			screens[6] = new Screen();
			screens[6].init(0, i, 0);
			for (int j = 0; j < i; j++) {
				String s = items[j][0];
				screens[6].setItem(j, 0, s, 105);
			}
			screens[6].setTitle(Platform.getText(65543), null, Graphics.HCENTER);
			screens[6].setSize(Platform.getWidth(), Platform.getHeight());
			screens[6].setSoftKey(0, 0);
			screens[6].setSoftKey(5, 1);
		}

		screens[17] = new Screen();
		screens[17].init(1, 1, 3);
		screens[17].setItem(0, 1, Platform.getText(65544), -1);
		screens[17].setTitle(Platform.getText(65541), null, Graphics.HCENTER);
		screens[17].setSize(Platform.getWidth(), Platform.getHeight());
		screens[17].setSoftKey(1, 0);
		screens[17].setSoftKey(5, 1);
		screens[17].setSoftKeyCommand(1, 187);
		screens[17].frameStyle = 0;
		screens[5] = new Screen();
		screens[5].init(0, 4, 0);
		screens[5].setItem(0, 0, Platform.getText(65547), 7);
		screens[5].setItem(1, 0, Platform.getText(65548), 8);
		screens[5].setItem(2, 0, Platform.getText(65549), 9);
		screens[5].setTitle(Platform.getText(65540), null, Graphics.HCENTER);
		screens[5].setSize(Platform.getWidth(), Platform.getHeight());
		screens[5].setSoftKey(0, 0);
		screens[5].setSoftKey(5, 1);
		screens[7] = new Screen();
		screens[7].init(1, 4, 0);
		screens[7].setItem(0, 1, Platform.getText(65553), -1);
		screens[7].setTitle(Platform.getText(65547), null, Graphics.HCENTER);
		screens[7].setSize(Platform.getWidth(), Platform.getHeight());
		screens[7].setSoftKey(5, 1);
		screens[7].frameStyle = 0;
		screens[8] = new Screen();
		screens[8].init(1, 4, 0);
		screens[8].setItem(0, 1, Platform.getText(65554), -1);
		screens[8].setTitle(Platform.getText(65548), null, Graphics.HCENTER);
		screens[8].setSize(Platform.getWidth(), Platform.getHeight());
		screens[8].setSoftKey(5, 1);
		screens[8].frameStyle = 0;
		screens[9] = new Screen();
		screens[9].init(1, 4, 0);
		screens[9].setItem(0, 1, Platform.getText(65555), -1);
		screens[9].setTitle(Platform.getText(65549), null, Graphics.HCENTER);
		screens[9].setSize(Platform.getWidth(), Platform.getHeight());
		screens[9].setSoftKey(5, 1);
		screens[9].frameStyle = 0;
		screens[10] = new Screen();
		screens[10].init(1, 4, 0);
		screens[10].setItem(0, 1, Platform.getText(65556), -1);
		screens[10].setItem(1, 1, null, 2);
		screens[10].setItem(2, 1, Platform.getText(65557), -1);
		screens[10].setTitle(Platform.getText(65550), null, Graphics.HCENTER);
		screens[10].setSize(Platform.getWidth(), Platform.getHeight());
		screens[10].setSoftKey(5, 1);
		screens[10].frameStyle = 0;
		screens[11] = new Screen();
		screens[11].init(0, 6, 0);
		screens[11].setItem(0, 0, Platform.getText(65559), 110);
		screens[11].setItem(1, 0, Platform.getText(65560), 106);
		screens[11].setItem(2, 0, Platform.getText(65561), 107);
		screens[11].setItem(3, 0, Platform.getText(65562), 108);
		screens[11].setTitle(Platform.getText(65558), null, Graphics.HCENTER);
		screens[11].setSize(Platform.getWidth(), Platform.getHeight());
		screens[11].setSoftKey(0, 0);
		screens[11].setSoftKey(5, 1);
		screens[13] = new Screen();
		screens[13].init(0, 4, 0);
		screens[13].setItem(0, 0, Platform.getText(65569), 111);
		screens[13].setItem(1, 0, Platform.getText(65570), 111);
		screens[13].setItem(2, 0, Platform.getText(65571), 111);
		screens[13].setTitle(Platform.getText(65564), null, Graphics.HCENTER);
		screens[13].setSize(Platform.getWidth(), Platform.getHeight());
		screens[13].setSoftKey(0, 0);
		screens[13].setSoftKey(5, 1);
		screens[12] = new Screen();
		screens[12].init(0, 4, 0);
		screens[12].setItem(0, 0, Platform.getText(65572), 112);
		screens[12].setItem(1, 0, Platform.getText(65573), 112);
		screens[12].setItem(2, 0, Platform.getText(65574), 112);
		screens[12].setItem(3, 0, Platform.getText(65575), 112);
		screens[12].setTitle(Platform.getText(65565), null, Graphics.HCENTER);
		screens[12].setSize(Platform.getWidth(), Platform.getHeight());
		screens[12].setSoftKey(0, 0);
		screens[12].setSoftKey(5, 1);
		screens[16] = new Screen();
		screens[16].init(1, 1, 3);
		screens[16].setTitle(Platform.getText(65566), null, Graphics.HCENTER);
		screens[16].setSize(Platform.getWidth(), Platform.getHeight());
		screens[16].setSoftKey(1, 0);
		screens[16].setSoftKey(5, 1);
		screens[16].setSoftKeyCommand(1, 197);
		screens[16].frameStyle = 0;
		screens[14] = new Screen();
		screens[14].init(0, 4, 0);
		screens[14].setItem(0, 0, Platform.getText(65576), 113);
		screens[14].setItem(1, 0, Platform.getText(65577), 113);
		screens[14].setItem(2, 0, Platform.getText(65578), 113);
		screens[14].setItem(3, 0, Platform.getText(65579), 113);
		screens[14].setTitle(Platform.getText(65566), null, Graphics.HCENTER);
		screens[14].setSize(Platform.getWidth(), Platform.getHeight());
		screens[14].setSoftKey(0, 0);
		screens[14].setSoftKey(5, 1);
		screens[18] = new Screen();
		screens[18].init(1, 1, 3);
		screens[18].setItem(0, 1, Platform.getText(65536), -1);
		screens[18].setTitle(Platform.getText(67), null, Graphics.HCENTER);
		screens[18].setSize(Platform.getWidth(), Platform.getHeight());
		screens[18].setSoftKey(2, 0);
		screens[18].setSoftKey(7, 1);
		screens[18].setSoftKeyCommand(2, 194);
		screens[18].setSoftKeyCommand(7, 195);
		screens[18].frameStyle = 0;
		screens[0] = new Screen();
		screens[0].init(0, 4, 0);
		screens[0].setItem(0, 0, Platform.getText(131088), 102);
		screens[0].setChoiceItem(2, Platform.getText(65542), null, ss, null, 196);
		screens[0].setTitle(Platform.getText(131087), null, Graphics.HCENTER);
		screens[0].setSize(Platform.getWidth(), Platform.getHeight());
		screens[0].setSoftKey(0, 0);
		screens[0].setSoftKey(13, 1);
		screens[0].setSoftKeyCommand(13, 103);
		// Index 4 is the rival's label in the mode 0 results.
		characterNames = new String[5];
		characterNames[0] = Platform.getText(65576);
		characterNames[1] = Platform.getText(65577);
		characterNames[2] = Platform.getText(65578);
		characterNames[3] = Platform.getText(65579);
		characterNames[4] = Platform.getText(131072);
		playerNames = new String[4];
		for (i = 0; i < 4; i++) {
			String[] ss1 = {"" + (i + 1)};
			playerNames[i] = Platform.format(Platform.getText(131108),
					ss1);
		}
	}

	/**
	 * Drops menus, menu images and pictures before a board loads. Screens 0, 6 and 16..18 are
	 * kept, so the pause menu and exit confirmation still work during play, and loading screen 121
	 * rebuilds the rest.
	 */
	private void releaseImages() {
		screens[1] = null;
		screens[2] = null;
		screens[3] = null;
		screens[4] = null;
		screens[5] = null;
		screens[7] = null;
		screens[8] = null;
		screens[9] = null;
		screens[10] = null;
		screens[11] = null;
		screens[13] = null;
		screens[12] = null;
		screens[14] = null;
		screens[15] = null;
		images[0] = null;
		images[1] = null;
		images[16] = null;
		images[17] = null;
		images[19] = null;
		images[20] = null;
		images[21] = null;
		images[22] = null;
		images[24] = null;
		images[25] = null;
		images[26] = null;
		images[31] = null;
		images[33] = null;
		images[34] = null;
		images[35] = null;
		images[36] = null;
		images[37] = null;
		images[38] = null;
		images[43] = null;
		pictures = null;
	}

	/**
	 * Runs one step of the menu loading sequence per update, then advances loadStep, which becomes
	 * -1 after step 27. Screen 130 skips the images and menus that only the menus use, but it
	 * reloads images 2, 102..110, 112 and 114 and the pictures every time.
	 */
	private void loadImagesStep() {
		switch (loadStep) {
			case 0: {
				registerSoftKeys();
				setFonts();
				break;
			}
			case 1: {
				// Any previous board is released before the images load.
				Board.release();
				if (images == null) {
					images = new Image[125];
				}
				if (currentScreen != 130) {
					images[0] = Platform.loadImage(15532032);
					images[1] = Platform.loadImage(15597568);
				}
				images[2] = Platform.loadImage(15990784);
				break;
			}
			case 2: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 3: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 4: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 5: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 6: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 7: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 8: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 9: {
				if (currentScreen != 130) {
					images[67] = Platform.loadImage(16056320);
					images[68] = Platform.loadImage(16121856);
					images[69] = Platform.loadImage(16187392);
					images[70] = Platform.loadImage(16252928);
				}
				break;
			}
			case 10: {
				if (currentScreen != 130) {
					images[44] = Board.loadSprite(1179648, 0);
					images[45] = Board.loadSprite(1441792, 0);
					images[46] = Board.loadSprite(1245184, 0);
					images[47] = Board.loadSprite(1507328, 0);
				}
				break;
			}
			case 11: {
				if (currentScreen != 130) {
					images[48] = Board.loadSprite(1310720, 0);
					images[49] = Board.loadSprite(1572864, 0);
					images[50] = Board.loadSprite(1376256, 0);
					images[51] = Board.loadSprite(1638400, 0);
				}
				break;
			}
			case 15: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 16: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 17: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 18: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 19: {
				if (currentScreen != 130) {
					images[92] = Board.loadSprite(3276800, 0);
					images[93] = Board.loadSprite(3342336, 0);
					images[94] = Board.loadSprite(3407872, 0);
					images[95] = Board.loadSprite(3473408, 0);
				}
				break;
			}
			case 20: {
				images[102] = Platform.loadImage(16318464);
				images[103] = Platform.loadImage(16384000);
				images[104] = Platform.loadImage(16449536);
				images[105] = Platform.loadImage(16515072);
				images[106] = Platform.loadImage(16580608);
				images[107] = Platform.loadImage(16646144);
				images[108] = Platform.loadImage(16711680);
				images[109] = Platform.loadImage(16777216);
				break;
			}
			case 21: {
				images[110] = Platform.loadImage(16842752);
				images[112] = Platform.loadImage(16908288);
				images[114] = Platform.loadImage(16973824);
				break;
			}
			case 22: {
				if (currentScreen != 130) {
				}
				break;
			}
			case 24: {
				if (currentScreen != 130) {
					// The shared board is created only by loading screens 120 and 121, not by
					// screen 130.
					board = new Board(0, 0, Platform.getWidth(), Platform.getHeight());
				}
				break;
			}
			case 25: {
				pictures = new Image[5];
				pictures[0] = Platform.loadImage(15663104);
				pictures[1] = Platform.loadImage(15728640);
				pictures[2] = Platform.loadImage(15794176);
				pictures[3] = Platform.loadImage(15859712);
				pictures[4] = Platform.loadImage(15925248);
				break;
			}
			case 27: {
				if (currentScreen != 130) {
					buildScreens();
				}
				break;
			} default: {
				break;
			}
		}
		loadStep++;
		if (loadStep >= 28) {
			loadStep = -1;
		}
	}

	/**
	 * Fills the text id, position and music tables; it must run before any screen uses them.
	 */
	private void initTables() {
		tipMessages = new int[] {
				196641, 196642, 196643, 196644, 196645, 196646, 196647, 196648, 196649,
		};
		// The entries that are not -1, for stages 0, 1, 2, 5 and 8, are exactly the stages whose
		// case in saveProgress first sets a new courseMask or characterMask bit.
		unlockMessages = new int[] {
				131100, 131101, 131102, -1, -1, 131103, -1, -1, 131105, -1, -1, -1,
		};
		stagePositions = new int[][] {
				{
						7, 35
				}, {
						1, 27
				}, {
						0, 16
				}, {
						6, 4
				}, {
						22, 4
				}, {
						32, 11
				}, {
						39, 19
				}, {
						48, 32
				}, {
						59, 39
				}, {
						70, 34
				}, {
						80, 26
				}, {
						78, 15
				},
		};
		mapPositions = new int[][] {
				{
						67, 0
				}, {
						67, 0
				}, {
						67, 0
				}, {
						67, 0
				}, {
						67, 0
				},
		};
		// Entry 0 is for the menus and entry 1 for the map and endings. Entries 1..3 serve match
		// boards by course, and entry 4 the bonus rounds; the rest are -1.
		musicTracks = new int[12];
		musicTracks[0] = 15073280;
		musicTracks[1] = 15138816;
		musicTracks[2] = 15204352;
		musicTracks[3] = 15269888;
		musicTracks[4] = 15335424;
		musicTracks[5] = -1;
		musicTracks[6] = -1;
		musicTracks[7] = -1;
		musicTracks[8] = -1;
		musicTracks[9] = -1;
		musicTracks[10] = -1;
		musicTracks[11] = -1;
	}

	// event 2 initialises the game; events 0 and 1 clear the held keys
	public final void onLifecycle(int event) {
		if (event == 0 || event == 1) {
			stageIntroShown = previousStageIntroShown;
		}
		// Start-up order: tables, settings and progress, a random seed from the clock, the engine
		// and the language, then loading screen 120. Feature 7 replaces any saved language with
		// the platform default.
		if (event == 2) {
			initTables();
			loadSettings();
			loadProgress();
			seed = (int) System.currentTimeMillis();
			engine = Platform.getEngine();
			if (settingsLanguage >= 0) {
				Platform.loadLanguage(settingsLanguage);
			}
			if (Platform.getFeature(7) != null) {
				settingsLanguage = Platform.getDefaultLanguage();
				Platform.loadLanguage(settingsLanguage);
			}
			changeScreen(120, false);
		}
		// Event 0 also raises pauseRequested, which on the next update pauses a running game and
		// silences music.
		if (event == 0) {
			inputMask = 0;
			pauseRequested = true;
		}
		if (event == 1) {
			inputMask = 0;
		}
	}

	/**
	 * One help page, built from a pair of text ids.
	 */
	public final String[][] getHelpLines() {
		return new String[][] {{
				Platform.getText(65551), Platform.getText(65552)
		}};
	}

	/**
	 * Shows a value as plain decimal text.
	 */
	public final String toDisplayString(int value) {
		return "" + value;
	}

	/**
	 * The track changes only when it differs from stateValues[4], so calling this on every screen
	 * change does not restart music. While pauseRequested is set nothing plays.
	 */
	public final void updateMusic() {
		int track = -1;
		// The pause menu, the splash and the loading screens are not listed, so they map to -1 and
		// stop the music.
		if (soundOn && !pauseRequested) {
			switch (currentScreen) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					track = musicTracks[0];
					break;
				case 25:
				case 26:
				case 27:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
					track = musicTracks[1];
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 50:
				case 51:
				case 52:
					// stateValues[7] is the course, 0..2, so matches use entries 1..3.
					track = musicTracks[1 + stateValues[7]];
					break;
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
					track = musicTracks[4];
					break;
				case 110:
					if (Platform.getFeature(3) == null) {
						track = musicTracks[0];
					}
					break;
			}

		}
		// Stopping before playing keeps only one track active at a time.
		if (track != stateValues[4]) {
			if (track == -1) {
				Platform.stopMusic();
				stateValues[4] = -1;
			} else {
				Platform.stopMusic();
				Platform.playMusic(track, -1);
				stateValues[4] = track;
			}
		}
	}
}
