/*
 * An empty MIDlet that only records its instance, which GameDriver hands to Platform.init; its
 * lifecycle methods do nothing, since the tests drive the game.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet MicroEmulator's headless device starts for the tests; the tests make the game. */
public class TestMIDlet extends MIDlet {
	static TestMIDlet instance;

	public TestMIDlet() {
		instance = this;
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
