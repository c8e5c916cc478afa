/*
 * Drives the menu screens with key presses. It covers help and its four pages, the sound option,
 * the about page, an unpaid attempt in the unlock shop, and paid unlocks 6 to 10 applied directly
 * and then read back from save slot 1. The checks read GameScreen's static state and its instance
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void helpOpensItsFourPagesAndGoesBack() {
		Phone.menu();
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_HELP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_INTRO_PAGE);
		int scroll = GameScreen.instance.introScroll;
		Phone.sleep(300);
		// introScroll has to grow while the intro page is shown, so the page scrolls by itself.
		assertTrue(GameScreen.instance.introScroll > scroll);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(GameScreen.STATE_HELP);
		Phone.keys(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_HEROES_PAGE);
		Phone.keys(Phone.LEFT, Phone.DOWN);
		assertEquals(2, GameScreen.menuIndex);
		assertTrue(GameScreen.instance.showHelpText);
		Phone.keys(Phone.RIGHT, Phone.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_HELP, GameScreen.currentState);
		Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_GUIDE_PAGE);
		Phone.keys(Phone.LEFT);
		assertEquals(4, GameScreen.menuIndex);
		Phone.keys(Phone.RIGHT, Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_CONTROLS_PAGE);
		Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.waitFor(GameScreen.STATE_MENU);
	}

	@Test
	public void optionsToggleSound() {
		Phone.menu();
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertEquals(GameScreen.STATE_OPTIONS, GameScreen.currentState);
		Phone.keys(Phone.LEFT);
		// Sound.play does nothing while soundSetting is 1. SOFT_LEFT and then SOFT_RIGHT end at 0,
		// back on the menu.
		assertEquals(1, GameScreen.soundSetting);
		Phone.keys(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(0, GameScreen.soundSetting);
		assertEquals(GameScreen.STATE_MENU, GameScreen.currentState);
	}

	@Test
	public void aboutScrollsAndGoesBack() {
		Phone.menu();
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		Phone.sleep(500);
		// Within 500 ms the about page has moved menuIndex past 2 on its own.
		assertTrue(GameScreen.menuIndex > 2);
		Phone.keys(Phone.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_MENU, GameScreen.currentState);
	}

	@Test
	public void shopOfferIsSentUnpaidAndUnlocksNothing() {
		Phone.newGame();
		Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.UP, Phone.UP);
		assertEquals(GameScreen.STATE_UNLOCK_SHOP, GameScreen.currentState);
		assertEquals(4, GameScreen.menuIndex);
		Phone.keys(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_UNLOCK_SHOP, GameScreen.currentState);
		Phone.keys(Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		// Item 10 is the one being bought. messageSending is true while billing runs; afterwards
		// Billing has finished without success and unlockFlags[10] stays 0.
		assertEquals(10, GameScreen.unlockIndex);
		assertTrue(GameScreen.instance.messageSending);
		Phone.waitFor(GameScreen.STATE_UNLOCK_SHOP);
		assertTrue(Billing.finished);
		assertFalse(Billing.succeeded);
		assertEquals(0, GameScreen.unlockFlags[10]);
		Phone.keys(Phone.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_GAMEPLAY, GameScreen.currentState);
	}

	// the paid side, reached only from test code
	@Test
	public void paidBlessingsApplyAndTheirRecordReadsBack() {
		Phone.newGame();
		for (int id = 6; id <= 10; id++) {
			int unlockId = id;
			// Each id from 6 to 10 is applied on the game's side through unlockIndex and then
			// applyUnlock.
			Phone.run(() -> {
				GameScreen.unlockIndex = unlockId;
				GameScreen.instance.applyUnlock();
			});
		}
		assertEquals("[1, 1, 1, 0, 0]", flags());
		assertEquals(6, Phone.game().heroes[2].hp);
		// A delta of 30 allows for the frames that count the 600-frame timer down before the
		// check.
		assertEquals(600, Hero.invincibleTimer, 30);
		// Clearing the flags in memory means loadGame(1) must restore them from the saved record.
		GameScreen.unlockFlags = new byte[12];
		assertTrue(GameScreen.instance.loadGame(1));
		assertEquals("[1, 1, 1, 0, 0]", flags());
	}

	private static String flags() {
		// copyOfRange excludes 11, so the string holds the five flags 6 to 10.
		return java.util.Arrays.toString(java.util.Arrays.copyOfRange(GameScreen.unlockFlags, 6, 11));
	}
}
