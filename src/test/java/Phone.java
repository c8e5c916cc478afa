import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots GameMIDlet headless in MicroEmulator, once a JVM, and plays it by keys on the event thread.
 */
class Phone {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	// the main menu, after the intro is skipped
	static void boot() {
		if (GameMIDlet.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
					"MANIFEST.MF", "--resizableDevice", "240", "320", "GameMIDlet" });
		}
		waitFor(GameScreen.STATE_TITLE);
		press(SOFT_LEFT);
		waitFor(GameScreen.STATE_MENU);
	}

	static void run(Runnable action) {
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
				public void run() {
					action.run();
					synchronized (done) {
						done.notify();
					}
				}
			});
			try {
				done.wait(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void press(int key) {
		run(() -> {
			GameScreen.instance.keyPressed(key);
			GameScreen.instance.keyReleased(key);
		});
	}

	// presses each key in turn, waiting a frame after each
	static void keys(int... keys) {
		for (int key : keys) {
			press(key);
			frames(1);
		}
	}

	// holds key for a number of frames
	static void hold(int key, int count) {
		run(() -> GameScreen.instance.keyPressed(key));
		frames(count);
		run(() -> GameScreen.instance.keyReleased(key));
	}

	static void frames(int count) {
		int end = GameScreen.frameCount + count;
		long deadline = System.currentTimeMillis() + count * 100L + 3000;
		while (System.currentTimeMillis() < deadline && GameScreen.frameCount < end
				&& GameScreen.currentState == GameScreen.STATE_GAMEPLAY) {
			sleep();
		}
		if (GameScreen.currentState != GameScreen.STATE_GAMEPLAY) {
			sleep(count * 100L);
		}
	}

	static void waitFor(byte state) {
		long deadline = System.currentTimeMillis() + 30000;
		while (GameScreen.currentState != state && System.currentTimeMillis() < deadline) {
			sleep();
		}
		assertEquals(state, GameScreen.currentState);
	}

	static void sleep() {
		sleep(10);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
