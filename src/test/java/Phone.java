import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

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

	// the main menu: the first time through the splash, loading and the intro (skipped), then back
	static void menu() {
		if (GameMIDlet.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
					"MANIFEST.MF", "--resizableDevice", "240", "320", "GameMIDlet" });
			waitFor(GameScreen.STATE_TITLE);
			press(SOFT_LEFT);
		} else {
			run(() -> {
				GameScreen.soundSetting = 0;
				GameScreen.unlockFlags = new byte[12];
				Hero.invincibleTimer = 0;
				GameScreen.setState(GameScreen.STATE_RETURN_NOTICE);
			});
		}
		waitFor(GameScreen.STATE_MENU);
	}

	static GameCore game() {
		return GameScreen.instance.game;
	}

	static Hero leader() {
		return game().heroes[GameCore.leaderIndex];
	}

	// main menu item 0, through scene 11's opening event into play
	static void newGame() {
		menu();
		press(FIRE);
		assertEquals("[0, 1, 2]", readAll());
	}

	// the leader into a scene at (x, y) with a facing, through the game's own map load
	static String enter(int scene, int x, int y, int facing) {
		run(() -> {
			game().storeHeroStats();
			short stats[] = GameCore.heroStats[GameCore.leaderIndex];
			stats[0] = (short) x;
			stats[1] = (short) y;
			stats[2] = (short) facing;
			game().sceneId = scene;
			GameScreen.setState(GameScreen.STATE_LOAD_MAP);
		});
		return readAll();
	}

	// fire turns the pages of every text shown until play goes on with no event pending; the text ids
	static String readAll() {
		return readUntil(GameScreen.STATE_GAMEPLAY);
	}

	static String readUntil(byte state) {
		Vector texts = new Vector();
		long deadline = System.currentTimeMillis() + 60000;
		while ((GameScreen.currentState != state || game().eventPending)
				&& System.currentTimeMillis() < deadline) {
			run(() -> {
				if (GameScreen.currentState == GameScreen.STATE_DIALOG) {
					Short id = new Short(GameScreen.textId);
					if (!texts.contains(id)) {
						texts.addElement(id);
					}
					GameScreen.instance.keyPressed(FIRE);
					GameScreen.instance.keyReleased(FIRE);
				}
			});
			sleep(150);
		}
		assertEquals(state, GameScreen.currentState);
		return texts.toString();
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

	static void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			sleep();
		}
		assertTrue(condition.getAsBoolean());
	}

	// energy gained a frame, measured over a few frames
	static int energyRate() {
		int before[] = new int[2];
		int after[] = new int[2];
		run(() -> {
			before[0] = GameScreen.frameCount;
			before[1] = leader().energy;
		});
		sleep(300);
		run(() -> {
			after[0] = GameScreen.frameCount;
			after[1] = leader().energy;
		});
		return (after[1] - before[1]) / (after[0] - before[0]);
	}

	static void waitFor(byte state) {
		long deadline = System.currentTimeMillis() + 30000;
		while (GameScreen.currentState != state && System.currentTimeMillis() < deadline) {
			sleep();
		}
		assertEquals(state, GameScreen.currentState);
		// one paint in the new state
		sleep(150);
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
