/*
 * Stand-in for the client of the online scores service, which can't be had here. It keeps what
 * the game submits on the phone, in a record store, and shows it on a text page instead of
 * sending it: table 0 keeps the five best values, table -1 adds up the points.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Engine {
	private int[] best = new int[5];

	private int bestCount;

	private int points;

	private boolean loaded;

	private boolean left;

	private Screen screen;

	private void loadScores() {
		if (loaded) {
			return;
		}
		loaded = true;
		try {
			byte[] data = Platform.loadRecord("EngScores");
			if (data != null) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				bestCount = input.readInt();
				for (int i = 0; i < bestCount; i++) {
					best[i] = input.readInt();
				}
				points = input.readInt();
			}
		} catch (Exception e) {
			bestCount = 0;
			points = 0;
		}
	}

	public void submit(int table, int[] values, Object data) {
		loadScores();
		if (table == 0) {
			int value = values[0];
			int at = bestCount;
			for (int i = bestCount - 1; i >= 0 && best[i] <= value; i--) {
				if (best[i] == value) {
					return;
				}
				at = i;
			}
			if (at >= best.length) {
				return;
			}
			if (bestCount < best.length) {
				bestCount++;
			}
			for (int i = bestCount - 1; i > at; i--) {
				best[i] = best[i - 1];
			}
			best[at] = value;
		} else if (table == -1) {
			points += values[0];
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(bestCount);
			for (int i = 0; i < bestCount; i++) {
				output.writeInt(best[i]);
			}
			output.writeInt(points);
			Platform.saveRecord("EngScores", bytes.toByteArray());
		} catch (Exception e) {}
	}

	public void open(int table) {
		loadScores();
		left = false;
		BaseCanvas canvas = Platform.canvas;
		String[] help = canvas.getHelpLines()[0];
		screen = new Screen();
		screen.init(1, bestCount + 2, 0);
		screen.setTitle(help[0], null, Graphics.HCENTER);
		screen.setItem(0, 1, help[1], -1);
		for (int i = 0; i < bestCount; i++) {
			screen.setItem(i + 1, 1, (i + 1) + ". " + canvas.toDisplayString(best[i]), -1);
		}
		if (Platform.getFeature(3) != null) {
			screen.setItem(bestCount + 1, 1, Platform.getText(30) + ": " + points, -1);
		}
		screen.frameStyle = 0;
		screen.setSize(Platform.getWidth(), Platform.getHeight());
		screen.setSoftKey(5, 1);
		screen.reset();
	}

	public void paint(Graphics g) {
		screen.paint(g, 0, 0);
	}

	public void keyEvent(int key, int state) {
		if (state == 3 || state == 0 && Platform.mapKey(key) == Canvas.KEY_NUM5) {
			left = true;
		} else {
			screen.keyEvent(key, state);
		}
	}

	public int update(int delta) {
		if (left) {
			left = false;
			return 1;
		}
		return 0;
	}
}
