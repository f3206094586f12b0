/*
 * Static helpers for the phone's services, all working off the MIDlet and canvas given to init,
 * which must be called first. Texts come from /lang/N.txt files, read into tables keyed by number;
 * the phone's locale picks the language on the first getText. Soft keys are registered by id into
 * arrays of 17, which BaseCanvas reads when painting and on soft-key presses. Each record store
 * keeps one byte array. Music plays through one MIDI player at a time, guarded by the class lock
 * and blocked while suspended.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The phone's services for the game: screen, records, texts, images, soft keys, keys and music. */
public class Platform {
	static MIDlet midlet;

	static BaseCanvas canvas;

	/**
	 * The soft-key id shown on the left (index 0) and on the right (index 1); -1 shows nothing.
	 */
	static int[] shownSoftKeys = {-1, -1};

	static String[] softKeyLabels = new String[17];

	static Image[] softKeyIcons = new Image[17];

	static Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int[] softKeyTypes = new int[17];

	// the current language's texts by Integer id; null until the first language is loaded
	private static Hashtable texts;

	// {text 0, text 3} of each language, and its text 1 (locale code); null until first asked
	private static String[][] languages;

	private static String[] locales;

	private static Player player;

	private static int musicVolume = 3;

	private static int effectsVolume = 3;

	private static boolean suspended;

	private static Engine engine;

	static void init(MIDlet midlet, BaseCanvas canvas) {
		Platform.midlet = midlet;
		Platform.canvas = canvas;
	}

	static int getWidth() {
		return canvas.getWidth();
	}

	static int getHeight() {
		return canvas.getHeight();
	}

	static int getSoftKeyHeight() {
		// The same bar height that BaseCanvas paints and that Screen takes off its content area.
		return softKeyFont.getHeight() + 4;
	}

	static void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	static void freeMemory() {
		System.gc();
	}

	static String getFeature(int n) {
		return midlet.getAppProperty("Feature-" + n);
	}

	static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// the store holds one record, the first one added: id 1
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	static void saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				// Overwriting record 1 keeps the store at a single record, the one loadRecord
				// reads.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			// a full or broken store loses this save; the game goes on
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	static String getText(int id) {
		if (texts == null) {
			// The first text asked for picks the language, and every language file is read on the
			// way.
			loadLanguage(getDefaultLanguage());
		}
		return (String) texts.get(new Integer(id));
	}

	static void loadLanguage(int n) {
		texts = readTexts(n);
		// A missing file leaves an empty table, so getText then returns null rather than failing.
		if (texts == null) {
			texts = new Hashtable();
		}
	}

	static String[][] getLanguages() {
		if (languages == null) {
			Vector found = new Vector();
			Hashtable t;
			// Files are read from 0 upward until one is missing, so language numbers must have no
			// gaps. Each index here is the file number that loadLanguage takes.
			while ((t = readTexts(found.size())) != null) {
				found.addElement(t);
			}
			languages = new String[found.size()][];
			locales = new String[found.size()];
			for (int i = 0; i < languages.length; i++) {
				t = (Hashtable) found.elementAt(i);
				languages[i] = new String[] {(String) t.get(new Integer(0)), (String) t.get(new Integer(3))};
				locales[i] = (String) t.get(new Integer(1));
			}
		}
		return languages;
	}

	static int getDefaultLanguage() {
		String locale = System.getProperty("microedition.locale");
		getLanguages();
		// The phone's locale must begin with the language's text 1; "en-GB" matches "en". An empty
		// code never matches, and no match gives language 0.
		for (int i = 0; locale != null && i < locales.length; i++) {
			if (locales[i] != null && locales[i].length() > 0 && locale.startsWith(locales[i])) {
				return i;
			}
		}
		return 0;
	}

	// The texts of language file n by Integer id, or null when there is no such file.
	private static Hashtable readTexts(int n) {
		InputStream in = Platform.class.getResourceAsStream("/lang/" + n + ".txt");
		if (in == null) {
			return null;
		}
		StringBuffer all = new StringBuffer();
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[512];
			int len;
			while ((len = reader.read(buf, 0, buf.length)) > 0) {
				all.append(buf, 0, len);
			}
			reader.close();
		} catch (IOException e) {}
		String s = all.toString();
		Hashtable table = new Hashtable();
		// A leading byte-order mark is skipped.
		int start = s.length() > 0 && s.charAt(0) == '\uFEFF' ? 1 : 0;
		while (start < s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			String line = s.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// eq > 0 skips lines with no key or no '='. Keys that are not integers are dropped,
			// and when an id repeats, the later line wins.
			if (eq > 0) {
				try {
					table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())),
							breakLines(line.substring(eq + 1)));
				} catch (NumberFormatException e) {}
			}
		}
		return table;
	}

	// The two characters backslash and n become a line break.
	private static String breakLines(String text) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int at;
		while ((at = text.indexOf("\\n", from)) >= 0) {
			sb.append(text.substring(from, at)).append('\n');
			from = at + 2;
		}
		return sb.append(text.substring(from)).toString();
	}

	/**
	 * Replaces {i} with args[i]. "{0} of {1}" with {"3", "9"} gives "3 of 9".
	 */
	static String format(String text, String[] args) {
		if (text == null || args == null) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int open;
		while ((open = text.indexOf('{', from)) >= 0) {
			int close = text.indexOf('}', open);
			// An unclosed brace ends the scan, and the rest of the text is copied as it is.
			if (close < 0) {
				break;
			}
			int i = -1;
			try {
				i = Integer.parseInt(text.substring(open + 1, close));
			} catch (NumberFormatException e) {}
			if (i >= 0 && i < args.length) {
				sb.append(text.substring(from, open)).append(args[i]);
				from = close + 1;
			} else {
				// A brace without a valid index is copied, and the search goes on after it, so
				// "{x}" stays.
				sb.append(text.substring(from, open + 1));
				from = open + 1;
			}
		}
		return sb.append(text.substring(from)).toString();
	}

	static Image loadImage(int id) {
		try {
			// As with board files, the file number is the upper 16 bits of id. Any failure gives
			// null.
			return Image.createImage("/res/" + (id >> 16) + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	static void registerSoftKey(int id, int textId, Image image, int type) {
		// The label is looked up once, in the language that is current at registration.
		softKeyLabels[id] = getText(textId);
		softKeyIcons[id] = image;
		softKeyTypes[id] = type;
	}

	static void setSoftKeyLabel(int id, String label) {
		softKeyLabels[id] = label;
	}

	static void setSoftKeys(int id, int side) {
		shownSoftKeys[side] = id;
	}

	static int mapKey(int key) {
		// Only negative codes go through game actions. Up, down, left, right and fire become 2, 8,
		// 4, 6 and 5, the digits that Screen and Board read. A code with no game action throws,
		// and the code then comes back unchanged.
		if (key < 0) {
			try {
				switch (canvas.getGameAction(key)) {
					case Canvas.UP:
						return Canvas.KEY_NUM2;
					case Canvas.DOWN:
						return Canvas.KEY_NUM8;
					case Canvas.LEFT:
						return Canvas.KEY_NUM4;
					case Canvas.RIGHT:
						return Canvas.KEY_NUM6;
					case Canvas.FIRE:
						return Canvas.KEY_NUM5;
				}
			} catch (Exception e) {}
		}
		return key;
	}

	static synchronized void playMusic(int id, int loops) {
		// Any playing track is closed first, so there is only ever one player. While suspended,
		// nothing starts.
		stopMusic();
		if (suspended) {
			return;
		}
		try {
			player = Manager.createPlayer(Platform.class.getResourceAsStream("/res/" + (id >> 16) + ".mid"),
					"audio/midi");
			player.realize();
			// The loop count is set before start, which MMAPI requires; a count of -1 loops for
			// ever.
			player.setLoopCount(loops);
			player.prefetch();
			applyVolume();
			player.start();
		} catch (Throwable t) {
			// no sound device or no such track: the game goes on silent
			stopMusic();
		}
	}

	static synchronized void stopMusic() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {}
			player = null;
		}
	}

	private static void applyVolume() {
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			// Levels 0..3 map to 0, 33, 66 and 100.
			control.setLevel(musicVolume * 100 / 3);
		}
	}

	static synchronized void setMusicVolume(int level) {
		musicVolume = level;
		if (player != null) {
			try {
				applyVolume();
			} catch (Throwable t) {}
		}
	}

	static void setEffectsVolume(int level) {
		effectsVolume = level;
	}

	static synchronized void suspendGame() {
		// Blocks playMusic as well as stopping it. resumeGame only lifts the block, so the track
		// must be started again by a new playMusic call.
		suspended = true;
		stopMusic();
	}

	static synchronized void resumeGame() {
		suspended = false;
	}

	static Engine getEngine() {
		// Made on the first request and shared after that.
		if (engine == null) {
			engine = new Engine();
		}
		return engine;
	}
}
