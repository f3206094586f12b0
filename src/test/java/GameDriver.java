/*
 * Runs the game without a real canvas: it starts MicroEmulator headless once per JVM, builds a
 * DCMadness, and feeds it key events, soft-key ids and 50 ms updates directly, reading private
 * state by reflection. Every constructor resets the static game state (Platform's engine,
 * DCMadness.stateValues, lastAwardTime) and initialises Platform again, so each instance is a new
 * start of the game. The higher helpers (toMainMenu, play, shoot) loop on screen() and throw
 * AssertionError after a frame limit, so a test fails instead of hanging.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;

/**
 * Drives DCMadness the way BaseCanvas does, on MicroEmulator's headless device: a fresh game
 * with empty record stores, keys through onKey, 50 ms updates, paints into an Image.
 */
public class GameDriver {
	static {
		// Runs once, before any driver exists: records are kept in memory, and TestMIDlet is the
		// MIDlet started, whose instance the constructor passes to Platform.init.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TestMIDlet"});
	}

	final DCMadness game = new DCMadness();

	/** A new game on a phone with no records and no JAD features. */
	GameDriver() throws Exception {
		this(true);
	}

	/** A new game (a restart); fresh: with no records and no JAD features, else on those left. */
	GameDriver(boolean fresh) throws Exception {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when there are no stores, which the loop condition checks.
		for (int i = 0; fresh && stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		for (int n = 0; fresh && n < 10; n++) {
			setFeature(n, null);
		}
		// Platform's static engine, the state values and the award time are cleared so that
		// nothing from an earlier driver carries over into this one.
		Field engine = Platform.class.getDeclaredField("engine");
		engine.setAccessible(true);
		engine.set(null, null);
		java.util.Arrays.fill(DCMadness.stateValues, 0);
		DCMadness.lastAwardTime = 0;
		Platform.init(TestMIDlet.instance, game);
		Platform.loadLanguage(Platform.getDefaultLanguage());
	}

	/** Sets or (value null) removes the JAD attribute Feature-n. */
	static void setFeature(int n, String value) throws Exception {
		Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		// The JAD is held in a private field of the emulator's Common object; removing an
		// attribute that is absent changes nothing.
		JadProperties jad = (JadProperties) field.get(MIDletBridge.getMicroEmulator());
		if (value == null) {
			jad.getMainAttributes().remove(new java.util.jar.Attributes.Name("Feature-" + n));
		} else {
			jad.getMainAttributes().putValue("Feature-" + n, value);
		}
	}

	void start() {
		// The tests use lifecycle code 2 for a start; ModesTest sends 0 for an interruption.
		game.onLifecycle(2);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.update(50);
		}
	}

	/** Runs frames until the game shows the screen; fails after maxFrames. */
	void until(int screen, int maxFrames) {
		// With maxFrames 0, this only checks the current screen, which play uses for its final
		// assertion.
		for (int i = 0; i < maxFrames && screen() != screen; i++) {
			game.update(50);
		}
		if (screen() != screen) {
			throw new AssertionError("screen " + screen() + ", wanted " + screen);
		}
	}

	/** A press and release of a key code, then a frame. */
	void key(int code) {
		// State 0 is the press and 1 the release; Screen acts on the press, as ScreenTest shows.
		game.onKey(code, 0);
		game.onKey(code, 1);
		frames(1);
	}

	/** The soft key shown on side 0 (left) or 1 (right), as BaseCanvas sends it, then a frame. */
	void soft(int side) {
		// shownSoftKeys holds the id shown on each side and is negative when that side is empty;
		// state 3 delivers the id as a soft-key event.
		int id = Platform.shownSoftKeys[side];
		if (id < 0) {
			throw new AssertionError("no soft key on side " + side);
		}
		game.onKey(id, 3);
		frames(1);
	}

	/** On a match screen: waits for the light to be on (hit) or off the lit target, then fires 5. */
	void shoot(boolean hit) throws Exception {
		Object board = get(DCMadness.class, null, "board");
		java.lang.reflect.Method target = Board.class.getDeclaredMethod("target", new Class[] {int.class});
		target.setAccessible(true);
		// On each of up to 200 frames, the light is compared with the cell that target(shots + 1)
		// gives for the next shot; 5 is pressed on the first frame that matches the wish, and a
		// frame runs after both press and release.
		for (int i = 0; i < 200; i++) {
			int shots = ((Integer) get(Board.class, board, "shots")).intValue();
			Object cell = target.invoke(null, new Object[] {new Integer(shots + 1)});
			if (get(Board.class, board, "light").equals(cell) == hit) {
				game.onKey(Canvas.KEY_NUM5, 0);
				frames(1);
				game.onKey(Canvas.KEY_NUM5, 1);
				frames(1);
				return;
			}
			frames(1);
		}
		throw new AssertionError("the light never came " + (hit ? "on" : "off") + " the target");
	}

	/** Runs to the screen: OK on each message, and 5 on each match, on (hit) or off the target. */
	void play(int screen, boolean hit) throws Exception {
		// For up to 3000 frames: match screens 36, 48 and 65 are shot at; any screen below 120
		// with no pending message and id 1 on the left soft key is confirmed with that key;
		// anything else only advances a frame.
		for (int i = 0; i < 3000 && screen() != screen; i++) {
			int s = screen();
			if (s == 36 || s == 48 || s == 65) {
				shoot(hit);
			} else if (s < 120 && game.pendingMessage == null && Platform.shownSoftKeys[0] == 1) {
				soft(0);
			} else {
				frames(1);
			}
		}
		until(screen, 0);
	}

	/** The text of the message box that is up. */
	String message() {
		// A pending message reaches infoBox only through a frame, so one frame runs first when
		// there is one; texts[0] is then the box's text.
		frames(game.pendingMessage == null ? 0 : 1);
		return ((String[]) get(Screen.class, field("infoBox"), "texts"))[0];
	}

	/** The 24 ints of the campaign record DCMGmS (saveProgress's order). */
	static int[] progress() {
		int[] ints = new int[24];
		// Ints are read big-endian, ByteBuffer's default; a record shorter than 96 bytes throws
		// BufferUnderflowException here.
		java.nio.ByteBuffer.wrap(Platform.loadRecord("DCMGmS")).asIntBuffer().get(ints);
		return ints;
	}

	static void saveProgress(int[] ints) {
		// The record is always 96 bytes: ints past the given array stay 0, so {0, 2} saves slot 1
		// as 2 and the other 22 slots as 0.
		java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(96);
		bytes.asIntBuffer().put(ints);
		Platform.saveRecord("DCMGmS", bytes.array());
	}

	String softLabel(int side) {
		int id = Platform.shownSoftKeys[side];
		// Gives null when that side shows no soft key.
		return id < 0 ? null : Platform.softKeyLabels[id];
	}

	/** The first-start path: the language list (English), sound on or off, splash, main menu. */
	void toMainMenu(boolean sound) {
		start();
		until(1, 100);
		soft(0);
		until(2, 10);
		soft(sound ? 0 : 1);
		until(3, 100);
	}

	Image paint() {
		// Paints one frame off screen at the platform's size; the tests call it only to see that
		// painting runs without throwing.
		Image image = Image.createImage(Platform.getWidth(), Platform.getHeight());
		game.paintScreen(image.getGraphics());
		return image;
	}

	int screen() {
		// currentScreen is static, hence the null owner.
		return ((Integer) get(DCMadness.class, null, "currentScreen")).intValue();
	}

	Object field(String name) {
		return get(DCMadness.class, game, name);
	}

	/**
	 * Any reflection failure is rethrown unchecked, so callers need not declare it.
	 */
	static Object get(Class type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
