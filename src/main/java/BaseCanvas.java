/*
 * Runs the game on a thread of its own. Each pass of run() delivers the queued events, then calls
 * update with the milliseconds since the last pass, repaints and sleeps out the rest of a 50 ms
 * frame. The phone's event thread only adds key, soft-key and visibility events to a queue under
 * the canvas lock. Setting exitRequested ends the loop, stops the music and destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game loop under DCMadness: a full-screen canvas that updates about every 50 ms, paints
 * the soft-key bar over the game's picture and hands key and visibility events to the game
 * between updates, never beside one.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/**
	 * Set by the subclass. The loop checks it on every pass, and once the loop ends on it the
	 * whole application shuts down.
	 */
	protected boolean exitRequested;

	private Thread loop;

	private boolean running;

	// queued events: a key code or soft-key id with its state, or a lifecycle event (state -1)
	private int[] queuedKeys = new int[32];

	private int[] queuedStates = new int[32];

	private int queuedCount;

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	public abstract void update(int delta);

	public abstract void paintScreen(Graphics graphics);

	public abstract void onKey(int key, int state);

	public abstract void onLifecycle(int event);

	public abstract String[][] getHelpLines();

	public abstract String toDisplayString(int value);

	public final void start() {
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running && !exitRequested) {
			long now = System.currentTimeMillis();
			deliverEvents();
			update((int) (now - last));
			last = now;
			repaint();
			serviceRepaints();
			// A frame that took 12 ms sleeps 38 ms. A frame that took 48 ms or more still sleeps 5
			// ms.
			long rest = 50 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {}
		}
		if (exitRequested) {
			running = false;
			Platform.stopMusic();
			Platform.midlet.notifyDestroyed();
		}
	}

	private void deliverEvents() {
		int[] keys;
		int[] states;
		int n;
		// Copies and empties the queue under the lock, then dispatches outside it, so the key
		// callbacks never wait on a handler.
		synchronized (this) {
			n = queuedCount;
			keys = new int[n];
			states = new int[n];
			System.arraycopy(queuedKeys, 0, keys, 0, n);
			System.arraycopy(queuedStates, 0, states, 0, n);
			queuedCount = 0;
		}
		for (int i = 0; i < n; i++) {
			if (states[i] == -1) {
				onLifecycle(keys[i]);
			} else {
				onKey(keys[i], states[i]);
			}
		}
	}

	private synchronized void queue(int key, int state) {
		// Once the queue holds 32 events, further ones are dropped until the next pass empties it.
		if (queuedCount < queuedKeys.length) {
			queuedKeys[queuedCount] = key;
			queuedStates[queuedCount] = state;
			queuedCount++;
		}
	}

	protected void paint(Graphics g) {
		paintScreen(g);
		int h = Platform.getSoftKeyHeight();
		int y = getHeight() - h;
		// Resets whatever clip paintScreen left, so the bar spans the full width.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, y, getWidth(), h);
		g.setFont(Platform.softKeyFont);
		for (int side = 0; side < 2; side++) {
			int id = Platform.shownSoftKeys[side];
			if (id < 0) {
				continue;
			}
			int x = side == 0 ? 2 : getWidth() - 2;
			int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
			Image icon = Platform.softKeyIcons[id];
			if (icon != null) {
				g.drawImage(icon, x, y + h / 2, anchor | Graphics.VCENTER);
			} else if (Platform.softKeyLabels[id] != null) {
				g.setColor(0xffffff);
				g.drawString(Platform.softKeyLabels[id], x, y + 2, anchor | Graphics.TOP);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Codes -6 and -7 pick the left and right shown soft key. The press is queued as that
		// key's id with state 3, and is ignored while that side shows nothing. Releases and
		// repeats of these codes still go out as raw codes.
		if (keyCode == -6 || keyCode == -7) {
			int id = Platform.shownSoftKeys[keyCode == -6 ? 0 : 1];
			if (id >= 0) {
				queue(id, 3);
			}
			return;
		}
		queue(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		queue(keyCode, 1);
	}

	protected void keyRepeated(int keyCode) {
		queue(keyCode, 2);
	}

	/**
	 * Visibility events travel with state -1, as event 0 for hidden and event 1 for shown.
	 */
	protected void hideNotify() {
		queue(0, -1);
	}

	protected void showNotify() {
		queue(1, -1);
	}
}
