/*
 * Keeps one screen's items in per-slot arrays sized by init. layout stacks them vertically once
 * setSize has given a width, and paint draws them clipped below the title. keyEvent turns key and
 * soft-key events into a pending command, which update hands out once: {1, command} for a picked
 * entry, a changed choice or a soft key with a command, and {0, soft-key id} for any other soft
 * key. Type 0 is a menu with a selection. Other types scroll by lines, and type 2 is a framed box
 * that leaves out the soft-key bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A menu, scrolling text page or message box: items in slots under a title, with two soft keys. */
public class Screen {
	/**
	 * Shared by every screen. Line heights and wrapping come from it, so a change shows at each
	 * screen's next layout.
	 */
	private static Font font = Font.getDefaultFont();

	private static Font titleFont = Font.getDefaultFont();

	// space left and right of the items, and above and below them in the content area
	private static final int MARGIN = 4;

	private static final int GAP = 2;

	public int selectedIndex;

	public int contentTop;

	public int contentHeight;

	public int bottomMargin;

	/**
	 * Nonzero draws every item in a frame with black text; 0 draws plain rows on the fill colour.
	 */
	public int frameStyle = 1;

	public boolean drawBackground = true;

	private int type;

	/**
	 * Mode 3 centres short content vertically and centres paragraph lines.
	 */
	private int layoutMode;

	// per slot: kind (-1 empty, 0 entry, 1 paragraph, 2 choice), text or label, command or image
	// index, state (1 locked), options and current option of a choice
	private int[] kinds;

	private String[] texts;

	private int[] values;

	private int[] states;

	private String[][] options;

	private int[] optionIndex;

	// set by layout: wrapped paragraph lines, and each item's top and height in the content
	private String[][] lines;

	private int[] itemY;

	private int[] itemH;

	private int totalHeight;

	private String title;

	private Image titleImage;

	private int w;

	private int h;

	private int fill = 0x2C7D99;

	private int boxFill = 0xFFFFFF;

	private int[] softKeys = {-1, -1};

	/**
	 * A command for each of Platform's 17 soft-key ids; -1 where the key has none.
	 */
	private int[] softKeyCommands = new int[17];

	private int scroll;

	/**
	 * The command waiting for update, or null.
	 */
	private int[] pending;

	public Screen() {
		for (int i = 0; i < softKeyCommands.length; i++) {
			softKeyCommands[i] = -1;
		}
	}

	public static void setFont(Font f) {
		font = f;
	}

	public static void setTitleFont(Font f) {
		titleFont = f;
	}

	/**
	 * All slots start empty (-1). Layout waits for setSize, since relayout skips it while w is 0.
	 */
	public void init(int type, int slots, int layout) {
		this.type = type;
		layoutMode = layout;
		kinds = new int[slots];
		texts = new String[slots];
		values = new int[slots];
		states = new int[slots];
		options = new String[slots][];
		optionIndex = new int[slots];
		lines = new String[slots][];
		itemY = new int[slots];
		itemH = new int[slots];
		for (int i = 0; i < slots; i++) {
			kinds[i] = -1;
		}
	}

	public void setItem(int slot, int kind, String text, int value) {
		kinds[slot] = kind;
		texts[slot] = text;
		values[slot] = value;
		// Each item change lays out again once a size is known, so heights, scroll and selection
		// stay current.
		relayout();
	}

	/** The images are not drawn: every caller passes null. */
	public void setChoiceItem(int slot, String label, Image image, String[] options,
			Image[] optionImages, int command) {
		this.options[slot] = options;
		optionIndex[slot] = 0;
		setItem(slot, 2, label, command);
	}

	public void setOption(int slot, int i) {
		// Sets the shown option with no layout and no command; i must be inside the slot's
		// options.
		optionIndex[slot] = i;
	}

	public int getOption(int slot) {
		return optionIndex[slot];
	}

	public void removeItem(int slot) {
		kinds[slot] = -1;
		texts[slot] = null;
		options[slot] = null;
		relayout();
	}

	public void selectItem(int slot) {
		selectedIndex = slot;
		showSelected();
	}

	public void setItemState(int slot, int state) {
		states[slot] = state;
		relayout();
	}

	/** The title is always centred: anchor is Graphics.HCENTER in every call. */
	public void setTitle(String text, Image image, int anchor) {
		title = text;
		titleImage = image;
		relayout();
	}

	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
		layout();
	}

	public void setColors(int fill, int boxFill) {
		this.fill = fill;
		this.boxFill = boxFill;
	}

	public void setSoftKey(int id, int side) {
		softKeys[side] = id;
	}

	public void setSoftKeyCommand(int id, int command) {
		softKeyCommands[id] = command;
	}

	private void relayout() {
		if (w > 0) {
			layout();
		}
	}

	public void layout() {
		int titleH = 0;
		if (titleImage != null) {
			titleH = titleImage.getHeight() + 6;
		} else if (title != null) {
			titleH = titleFont.getHeight() + 6;
		}
		contentTop = titleH;
		// The soft-key bar is taken off the content area on every type except the box (type 2).
		contentHeight = h - contentTop - bottomMargin;
		if (type != 2) {
			contentHeight -= Platform.getSoftKeyHeight();
		}
		int lineH = font.getHeight() + 2;
		// Slots stack from MARGIN in slot order. Empty slots take no height, and totalHeight keeps
		// MARGIN below the last slot.
		int y = MARGIN;
		for (int i = 0; i < kinds.length; i++) {
			itemY[i] = y;
			itemH[i] = 0;
			if (kinds[i] == 1) {
				// A paragraph is its wrapped lines times (font height + 2), plus its image and
				// GAP. An entry or choice is font height + 6 + GAP.
				lines[i] = texts[i] == null ? new String[] {""} : wrap(texts[i], w - 2 * MARGIN);
				itemH[i] = lines[i].length * lineH;
				Image image = paragraphImage(i);
				if (image != null) {
					itemH[i] += image.getHeight() + GAP;
				}
			} else if (kinds[i] >= 0) {
				itemH[i] = font.getHeight() + 6 + GAP;
			}
			y += itemH[i];
		}
		totalHeight = y + MARGIN;
		// A selection on an empty, paragraph or locked slot moves to the first open one.
		if (!isOpen(selectedIndex)) {
			selectedIndex = firstOpen();
		}
		showSelected();
	}

	public void reset() {
		selectedIndex = firstOpen();
		scroll = 0;
		pending = null;
		showSelected();
		// Puts this screen's soft keys into Platform's bar, so reset must follow making the screen
		// current.
		Platform.setSoftKeys(softKeys[0], 0);
		Platform.setSoftKeys(softKeys[1], 1);
	}

	public void keyEvent(int key, int state) {
		// State 3 carries a soft-key id from BaseCanvas. Of the plain key states, only press (0)
		// and repeat (2) act; releases are ignored.
		if (state == 3) {
			softKey(key);
			return;
		}
		if (state != 0 && state != 2) {
			return;
		}
		int k = Platform.mapKey(key);
		if (k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM8) {
			int dir = k == Canvas.KEY_NUM2 ? -1 : 1;
			if (type == 0) {
				moveSelection(dir);
			} else {
				// Pages scroll by one line at a time, kept inside 0..totalHeight - contentHeight.
				scroll += dir * (font.getHeight() + 2);
				clampScroll();
			}
		} else if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
			if (type == 0 && isOpen(selectedIndex) && kinds[selectedIndex] == 2) {
				changeOption(selectedIndex, k == Canvas.KEY_NUM4 ? -1 : 1);
			}
		} else if (k == Canvas.KEY_NUM5) {
			if (type == 0) {
				pick();
			} else if (softKeys[0] >= 0) {
				softKey(softKeys[0]);
			}
		}
	}

	/** The command made by the last key event, once; null when there is none. */
	public int[] update(int delta) {
		int[] command = pending;
		pending = null;
		return command;
	}

	private void softKey(int id) {
		// A mapped soft key gives its command. Unmapped soft key 0 on a menu picks the selected
		// item. Anything else reports the id with tag 0 for the caller to handle.
		if (id >= 0 && id < softKeyCommands.length && softKeyCommands[id] >= 0) {
			pending = new int[] {1, softKeyCommands[id]};
		} else if (id == 0 && type == 0) {
			pick();
		} else {
			pending = new int[] {0, id};
		}
	}

	private void pick() {
		if (!isOpen(selectedIndex)) {
			return;
		}
		if (kinds[selectedIndex] == 2) {
			// Picking a choice steps its option forward, and changeOption then issues the slot's
			// command.
			changeOption(selectedIndex, 1);
		} else {
			pending = new int[] {1, values[selectedIndex]};
		}
	}

	private void changeOption(int slot, int dir) {
		int n = options[slot].length;
		// Wraps both ways. With 3 options, index 0 and dir -1 give (0 - 1 + 3) % 3 = 2.
		optionIndex[slot] = (optionIndex[slot] + dir + n) % n;
		pending = new int[] {1, values[slot]};
	}

	// An entry or choice that is set and not locked.
	private boolean isOpen(int slot) {
		return slot >= 0 && slot < kinds.length && (kinds[slot] == 0 || kinds[slot] == 2)
				&& states[slot] == 0;
	}

	private int firstOpen() {
		for (int i = 0; i < kinds.length; i++) {
			if (isOpen(i)) {
				return i;
			}
		}
		// With no open slot this returns 0. isOpen(0) is then false, so pick and the option keys
		// do nothing.
		return 0;
	}

	private void moveSelection(int dir) {
		int n = kinds.length;
		// Tries every other slot once in the given direction, wrapping: with 5 slots, moving up
		// from slot 0 tries slot 4 first. If no other slot is open, the selection stays.
		for (int i = 1; i < n; i++) {
			int slot = (selectedIndex + dir * i + n) % n;
			if (isOpen(slot)) {
				selectedIndex = slot;
				showSelected();
				return;
			}
		}
	}

	// Scrolls a menu so the selected entry is inside the content area.
	private void showSelected() {
		if (type == 0 && selectedIndex >= 0 && selectedIndex < kinds.length) {
			int top = itemY[selectedIndex];
			int bottom = top + itemH[selectedIndex];
			// Scrolls only as far as needed to keep MARGIN above or below the selected row.
			if (top - MARGIN < scroll) {
				scroll = top - MARGIN;
			} else if (bottom + MARGIN > scroll + contentHeight) {
				scroll = bottom + MARGIN - contentHeight;
			}
		}
		clampScroll();
	}

	private void clampScroll() {
		// Content shorter than the area gives a negative limit, and the second check then sets
		// scroll to 0. For example, totalHeight 100 with contentHeight 150 ends at 0.
		if (scroll > totalHeight - contentHeight) {
			scroll = totalHeight - contentHeight;
		}
		if (scroll < 0) {
			scroll = 0;
		}
	}

	private Image paragraphImage(int slot) {
		// A paragraph's value indexes DCMadness.images; a negative value means no image.
		if (values[slot] >= 0 && DCMadness.images != null) {
			return DCMadness.images[values[slot]];
		}
		return null;
	}

	// Splits text at '\n' and between words so that each line fits the width.
	private static String[] wrap(String text, int width) {
		Vector result = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			int lineStart = start;
			int lineEnd = start;
			int pos = start;
			while (pos < end) {
				int space = text.indexOf(' ', pos);
				// A space past the segment's '\n' is clamped to it, so words never cross a line
				// break.
				if (space < 0 || space > end) {
					space = end;
				}
				// A break is made only when the line so far plus this word would be too wide, and
				// the new line starts at this word. The first word of a line is never moved, so a
				// word wider than width sits alone on its own line.
				if (lineEnd > lineStart
						&& font.substringWidth(text, lineStart, space - lineStart) > width) {
					result.addElement(text.substring(lineStart, lineEnd));
					lineStart = pos;
				}
				lineEnd = space;
				pos = space + 1;
			}
			// An empty segment, such as one between two '\n', gives an empty line.
			result.addElement(text.substring(lineStart, lineEnd));
			if (end >= text.length()) {
				break;
			}
			start = end + 1;
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		return wrapped;
	}

	// Black on a light colour, white on a dark one.
	private static int textColor(int back) {
		// Judges by the green byte only. The default fill 0x2C7D99 has 0x7D = 125 and gets white
		// text; 0xFFFFFF gets black.
		return (back >> 8 & 0xFF) > 128 ? 0 : 0xFFFFFF;
	}

	public void paint(Graphics g, int x, int y) {
		// The caller's clip is saved here and restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		int back = type == 2 ? boxFill : fill;
		if (drawBackground) {
			if (type == 2) {
				drawFrame(g, x, y, w, h, false, false);
				g.setColor(boxFill);
				g.fillRect(x + 2, y + 2, w - 4, h - 4);
			} else {
				g.setColor(fill);
				g.fillRect(x, y, w, h);
			}
		}
		if (titleImage != null) {
			g.drawImage(titleImage, x + w / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		} else if (title != null) {
			g.setFont(titleFont);
			g.setColor(textColor(back));
			g.drawString(title, x + w / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		}
		// Items are clipped to the content area under the title.
		g.clipRect(x, y + contentTop, w, contentHeight);
		g.setFont(font);
		int top = y + contentTop - scroll;
		// In mode 3, short content is centred in the area.
		if (layoutMode == 3 && totalHeight < contentHeight) {
			top += (contentHeight - totalHeight) / 2;
		}
		int cx = x + w / 2;
		int rowW = w - 2 * MARGIN;
		int lineH = font.getHeight() + 2;
		for (int i = 0; i < kinds.length; i++) {
			int iy = top + itemY[i];
			if (kinds[i] == 1 && lines[i] != null) {
				if (frameStyle != 0) {
					drawFrame(g, x + MARGIN, iy, rowW, itemH[i], false, false);
				}
				Image image = paragraphImage(i);
				if (image != null) {
					g.drawImage(image, cx, iy, Graphics.HCENTER | Graphics.TOP);
					iy += image.getHeight() + GAP;
				}
				g.setColor(frameStyle != 0 ? 0 : textColor(back));
				for (int j = 0; j < lines[i].length; j++) {
					if (layoutMode == 3) {
						g.drawString(lines[i][j], cx, iy + j * lineH, Graphics.HCENTER | Graphics.TOP);
					} else {
						g.drawString(lines[i][j], x + MARGIN, iy + j * lineH, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else if (kinds[i] >= 0) {
				boolean selected = type == 0 && i == selectedIndex;
				boolean locked = states[i] == 1;
				int rowH = font.getHeight() + 6;
				int color = 0;
				if (frameStyle != 0) {
					drawFrame(g, x + MARGIN, iy, rowW, rowH, selected, locked);
				} else {
					g.setColor(selected ? 0xFFA184 : back);
					g.fillRect(x + MARGIN, iy, rowW, rowH);
					color = selected ? 0 : textColor(back);
				}
				String text = texts[i] == null ? "" : texts[i];
				if (kinds[i] == 2) {
					// A choice shows its label, a colon and its current option.
					text = text + ": " + options[i][optionIndex[i]];
				}
				// Locked items are grey, whether or not they are selected.
				g.setColor(locked ? 0x808080 : color);
				g.drawString(text, cx, iy + 3, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// the caller draws more (pictures, tables) over the screen
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** A box: filled by its state, with a dark outer and a light inner 1 px border. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean selected,
			boolean locked) {
		g.setColor(selected ? 0xFFA184 : locked ? 0xC6C6C6 : 0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x2C225A);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xA6FFFF);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
