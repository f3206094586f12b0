/*
 * Stand-in for the "more games" promotion link: it shows the address of the JAD's Feature-5
 * attribute and asks Yes or No. Yes hands the address to the phone (MIDlet.platformRequest) and
 * the game exits; No goes back to the menu.
 */
import javax.microedition.lcdui.Graphics;

public class ExtraScreen {
	private static Screen screen;

	private static Screen getScreen() {
		if (screen == null) {
			screen = new Screen();
			screen.init(1, 1, 3);
			screen.setTitle(Platform.getText(22), null, Graphics.HCENTER);
			screen.setItem(0, 1, Platform.getFeature(5), -1);
			screen.frameStyle = 0;
			screen.setSize(Platform.getWidth(), Platform.getHeight());
			screen.setSoftKey(2, 0);
			screen.setSoftKey(7, 1);
			screen.setSoftKeyCommand(2, 3);
			screen.setSoftKeyCommand(7, 1);
			screen.reset();
		}
		return screen;
	}

	public static void paint(Graphics g) {
		getScreen().paint(g, 0, 0);
	}

	public static void keyEvent(int key, int state) {
		getScreen().keyEvent(key, state);
	}

	public static int update(int delta) {
		int[] command = getScreen().update(delta);
		if (command == null || command[0] != 1) {
			return 0;
		}
		screen = null;
		if (command[1] == 3) {
			try {
				Platform.midlet.platformRequest(Platform.getFeature(5));
			} catch (Exception e) {}
		}
		return command[1];
	}
}
