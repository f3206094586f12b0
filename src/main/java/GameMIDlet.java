/*
 * Creates the game on the first start, binds it to Platform and starts its loop. Later starts only
 * show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: makes the game's canvas, hands it to Platform and runs its loop. */
public class GameMIDlet extends MIDlet {
	private DCMadness game;

	protected void startApp() {
		if (game == null) {
			game = new DCMadness();
			Platform.init(this, game);
			// Initialised before it is shown, so its first paint finds the loading screen.
			game.onLifecycle(2);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		} else {
			Display.getDisplay(this).setCurrent(game);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			// Stopping the loop does not call notifyDestroyed, so the music is stopped here as
			// well.
			game.stop();
		}
		Platform.stopMusic();
	}
}
