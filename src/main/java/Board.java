/*
 * Plays one shooting round. load resets the counters and reads a board's numbers. loadNext is then
 * called until it returns 11, working out the colours and the nine cell rectangles. Each tick
 * turns new presses of bit 1024 into shots while the light steps on, and paint draws the grid, the
 * lit target and the status line. The results go out through the shared static state array; the
 * data, the ending flag and the frames are static too, so only one board plays at a time.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match: a light steps over the nine cells of a 3 x 3 keypad grid and a press of 5 shoots at
 * the lit target cell.
 *
 * Board data, /res/194.txt to /res/229.txt for boards 0..35: plain whitespace-separated decimal
 * numbers: the rival level (1..9), the extra range, the pace (ms per light step), the bonus shot's
 * number (1-based; on that shot the lit target is the bonus target; 0 none), then the target
 * cells (0..8 = keys 1..9), one per shot, starting again when the shots outrun them.
 */
public class Board {
	/**
	 * Shared with the rest of the game. load writes slots 22, 23, 44 and 45; tick reads and lowers
	 * slot 9 (the shots left) and writes slots 23 and 30 (the score).
	 */
	public static int[] state = new int[48];

	// the last event given to trigger
	static int lastEvent;

	// 0 playing, 1 ended by trigger(9) (the next tick reports it), 2 ended
	private static int ending;

	// the loaded board's numbers, null for an empty board
	private static int[] data;

	// the character's two frames
	private static Image[] frames;

	private int x;

	private int y;

	private int w;

	private int h;

	private int character;

	private int variant;

	private int step;

	private int colour;

	private int statusHeight;

	private int cellW;

	private int cellH;

	private int[] cellX = new int[9];

	private int[] cellY = new int[9];

	private int pace;

	private int light;

	private int lightTime;

	private int clock;

	private int hits;

	private int shots;

	private int shotsAtStart;

	private int lastKeys;

	public Board(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	void load(int index, int character, int variant, int resource, int flags) {
		this.character = character;
		this.variant = variant;
		step = 0;
		hits = 0;
		shots = 0;
		shotsAtStart = 0;
		light = 0;
		lightTime = 0;
		clock = 0;
		lastKeys = 0;
		ending = 0;
		frames = null;
		// The file number sits in the upper 16 bits of resource. A resource of -1 gives an empty
		// board: every target is -1, so no shot can hit.
		data = resource == -1 ? null : read("/res/" + (resource >> 16) + ".txt");
		// Pace falls back to 500 ms when there is no data or its pace is 0, which keeps the light
		// loop in tick finite.
		pace = 500;
		if (data != null) {
			state[22] = data[0];
			state[44] = data[1];
			if (data[2] > 0) {
				pace = data[2];
			}
		}
		state[23] = 0;
		state[45] = 0;
	}

	private static int[] read(String name) {
		InputStream in = Board.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		int[] numbers = new int[16];
		int count = 0;
		int value = -1;
		try {
			while (true) {
				int c = in.read();
				// Any non-digit is a separator, so a minus sign is dropped. At end of stream (c =
				// -1) the number being read is stored first. For example, "12 7" builds 1 and then
				// 12, stores 12 at the space, and stores 7 at the end.
				if (c >= '0' && c <= '9') {
					value = (value < 0 ? 0 : value * 10) + c - '0';
					continue;
				}
				if (value >= 0) {
					if (count == numbers.length) {
						int[] more = new int[count * 2];
						System.arraycopy(numbers, 0, more, 0, count);
						numbers = more;
					}
					numbers[count++] = value;
					value = -1;
				}
				if (c < 0) {
					break;
				}
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		// Fewer than the four header numbers counts as no data.
		if (count < 4) {
			return null;
		}
		int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	// Steps 0..10: colours and sizes, the nine cells, the character's frames.
	int loadNext() {
		if (step > 10) {
			return 11;
		}
		if (step == 0) {
			switch (variant) {
				case 4:
					colour = 0x1e5a28;
					break;
				case 5:
					colour = 0x1e3c78;
					break;
				case 6:
					colour = 0x6e2828;
					break;
				default:
					colour = 0x303030;
					break;
			}
			statusHeight = DCMadness.font.getHeight() + 4;
			cellW = w / 3;
			cellH = (h - statusHeight - Platform.getSoftKeyHeight()) / 3;
		} else if (step < 10) {
			// With w = 176, cellW is 58 and the grid is offset by (176 - 174) / 2 = 1. Step 5
			// fills cell 4, which is column 1, row 1.
			cellX[step - 1] = x + (w - 3 * cellW) / 2 + (step - 1) % 3 * cellW;
			cellY[step - 1] = y + statusHeight + (step - 1) / 3 * cellH;
		} else {
			Image[] images = DCMadness.images;
			if (images != null && character >= 0 && 45 + 2 * character < images.length) {
				frames = new Image[] {images[44 + 2 * character], images[45 + 2 * character]};
			}
		}
		// Returns the step just done, so twelve calls run steps 0..10 and the last one returns 11.
		// All of them must finish before paint, which needs the cell positions.
		return step++;
	}

	// The cell of shot n (1-based), -1 on an empty board.
	private static int target(int n) {
		if (data == null || data.length == 4) {
			return -1;
		}
		// The targets repeat. With three of them (length 7), shot 5 uses data[4 + 4 % 3] =
		// data[5].
		return data[4 + (n - 1) % (data.length - 4)];
	}

	int tick(int keys, int dt) {
		// An ending by trigger reports 11 on exactly one tick. After that every tick returns 0 and
		// nothing moves.
		if (ending == 2) {
			return 0;
		}
		if (ending == 1) {
			ending = 2;
			return 11;
		}
		clock += dt;
		// Only keys that are down now but were not on the last tick count, so a held key shoots
		// once.
		int pressed = keys & ~lastKeys;
		lastKeys = keys;
		// A shot counts against the light as it stands at the start of the tick.
		if ((pressed & 1024) != 0 && state[9] > 0) {
			if (shots == 0) {
				// The score divides by the shots held at the first shot. 1 hit out of 9 gives 1000
				// * 1 / 9 = 111.
				shotsAtStart = state[9];
			}
			int cell = target(++shots);
			state[9]--;
			if (light == cell) {
				hits++;
				// data[3] is 1-based like shots, so bonus shot 5 matches the fifth shot. The bonus
				// is set only if that shot also hits.
				if (shots == data[3]) {
					state[23] = 1;
				}
			}
			state[30] = 1000 * hits / shotsAtStart;
			// The last shot ends the round at once and returns 11 without moving the light.
			if (state[9] == 0) {
				ending = 2;
				return 11;
			}
		}
		lightTime += dt;
		// A large dt steps the light several times. 1200 ms at pace 500 moves two cells and keeps
		// 200 ms.
		while (lightTime >= pace) {
			lightTime -= pace;
			light = (light + 1) % 9;
		}
		return 0;
	}

	void paint(Graphics g) {
		Font font = DCMadness.font;
		g.setFont(font);
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		// After an ending no target is lit. The bonus shot's target is drawn in its own colour.
		int cell = ending == 0 ? target(shots + 1) : -1;
		int d = Math.min(cellW, cellH) / 2;
		for (int i = 0; i < 9; i++) {
			if (i == cell) {
				g.setColor(data[3] == shots + 1 ? 0xff40a0 : 0xffd000);
				g.fillRect(cellX[i], cellY[i], cellW, cellH);
			}
			g.setColor(0xc0c0c0);
			g.drawRect(cellX[i], cellY[i], cellW - 1, cellH - 1);
			g.drawString(String.valueOf(i + 1), cellX[i] + 3, cellY[i] + 2,
					Graphics.TOP | Graphics.LEFT);
			if (i == light) {
				g.setColor(0xffffff);
				g.fillArc(cellX[i] + (cellW - d) / 2, cellY[i] + (cellH - d) / 2, d, d, 0,
						360);
			}
		}
		g.setColor(0xffffff);
		g.drawString(String.valueOf(state[30]), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("x" + state[9], x + w * 3 / 8, y + 2, Graphics.TOP | Graphics.LEFT);
		if (state[45] > 0) {
			g.drawString("> " + state[45], x + w * 5 / 8, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (frames != null) {
			// clock >> 8 flips every 256 ms, alternating the two frames.
			Image frame = frames[(clock >> 8) & 1];
			if (frame != null) {
				g.drawImage(frame, x + w - 2, y + statusHeight / 2,
						Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}

	static void trigger(int event) {
		lastEvent = event;
		// Only event 9 has an effect, and only while the round is playing.
		if (event == 9 && ending == 0) {
			ending = 1;
		}
	}

	static void release() {
		data = null;
		frames = null;
	}

	static Image loadSprite(int id, int transform) {
		Image image = Platform.loadImage(id);
		if (transform != 0 && image != null) {
			image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
					transform);
		}
		return image;
	}
}
