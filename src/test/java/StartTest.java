/*
 * Starts the game from boot to the main menu and checks what loading sets up: the string table,
 * the record store, saved unlocks and the menu items for continuing and for the external link.
 * Each test goes through Phone.menu, which boots the emulator once per JVM and otherwise resets
 * state and returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class StartTest {

	@Test
	public void startsThroughSplashLoadingAndIntoTheMenu() {
		Phone.menu();
		assertEquals(226, GameScreen.stringTable.length);
		assertNotNull(GameScreen.stringTable[225]);
		assertNotNull(GameScreen.instance.recordStore);
		assertEquals(0, GameScreen.soundSetting);
	}

	@Test
	public void aKeyDuringLoadingStillLetsTheSavedRecordsLoad() {
		Phone.menu();
		// Slot 1 is saved with unlock 6 set, then the flag is cleared in memory before reloading,
		// so the final assertion can only pass if the flag is read back from the record.
		Phone.run(() -> {
			GameScreen.unlockFlags[6] = 1;
			try {
				GameScreen.instance.saveGame(1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			GameScreen.unlockFlags[6] = 0;
			GameScreen.setState(GameScreen.STATE_LOADING);
		});
		// a key on each frame from the one after the string table is read
		while (GameScreen.currentState == GameScreen.STATE_LOADING) {
			Phone.run(() -> {
				if (GameScreen.currentState == GameScreen.STATE_LOADING && GameScreen.menuIndex >= 2) {
					GameScreen.instance.keyPressed(Phone.FIRE);
				}
			});
		}
		assertEquals(1, GameScreen.unlockFlags[6]);
	}

	@Test
	public void moreGamesAsksThePhoneToOpenTheManifestUrl() {
		Vector shown = new Vector();
		// Collects the text of every message the emulator shows; the menu's link request is
		// expected to appear there with the manifest URL.
		Message.addListener((level, title, text, throwable) -> shown.addElement(text));
		Phone.menu();
		Phone.keys(Phone.LEFT, Phone.FIRE);
		Phone.sleep(500);
		assertTrue(shown.toString(), shown.toString().contains("http://localhost/"));
	}

	@Test
	public void continueWithoutASaveStartsANewGame() {
		Phone.menu();
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_DIALOG);
		assertEquals(11, Phone.game().sceneId);
		assertEquals(0, GameScreen.textId);
	}
}
