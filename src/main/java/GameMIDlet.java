/*
 * Builds the GameScreen once, on the first startApp, and starts one thread that repaints it about
 * every 100 ms until destroyApp sets destroyed. A later startApp only shows the same screen again.
 * exitApp and onExtraMenu reach the MIDlet through the static instance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the GameScreen and repaints it at 10 frames a second until destroyed.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	static GameMIDlet instance;
	GameScreen screen;
	boolean destroyed;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			// The frame thread is started only here, so resuming after a pause never adds a second
			// loop.
			new Thread(this).start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		destroyed = true;
	}

	public void run() {
		while (!destroyed) {
			long start = System.currentTimeMillis();
			screen.repaint();
			screen.serviceRepaints();
			// The rest of the 100 ms frame. A frame that took 130 ms gives -30, so the next one
			// starts at once and the rate never goes above 10 a second.
			long rest = 100 - (System.currentTimeMillis() - start);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static void exitApp() {
		// Setting destroyed here is what ends the run loop.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	void onExtraMenu() {
		try {
			platformRequest(getAppProperty("More-Games-URL"));
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
