/*
 * Plays the game end to end through Phone: each test starts a new game from the main menu, drives
 * it with key presses run on the event thread, and checks the game's static state between steps.
 * Phone.menu boots the emulator only on its first call in a JVM and otherwise resets sound, unlock
 * flags and the invincibility timer, so a test may set unlock flags directly without leaking them
 * into later tests. Text ids come back as strings like "[7, 8, 9]", in the order each id was first
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {

	@Test
	public void newGameLoadsScene11ShowsItsEventAndPlaysMusic() {
		Phone.newGame();
		assertEquals(11, Phone.game().sceneId);
		assertEquals(1, GameCore.eventFlags[0][1]);
		assertEquals(3, Phone.game().map.actorCount);
		assertEquals(Player.STARTED, Sound.player.getState());
	}

	@Test
	public void leaderWalksWhileHeldStopsAtWallsAndTheViewFollows() {
		Phone.newGame();
		Hero leader = Phone.leader();
		Phone.hold(Phone.RIGHT, 5);
		assertTrue(leader.x > 224);
		// The leader moves in whole steps of 4, and five held frames must carry it beyond 224.
		assertEquals(0, leader.x % 4);
		int x = leader.x;
		// The keypad's 4 walks left just as the left arrow does.
		Phone.hold(GameScreen.KEY_NUM4, 2);
		assertTrue(leader.x < x);
		Phone.hold(Phone.UP, 70);
		assertEquals(32, leader.y);
		assertEquals(0, GameMap.viewY);
		// The view is centred horizontally on the 240-wide screen. At leader.x 228 it would be 228
		// + 8 - 120 = 116, while vertically it stays at 0 with the leader at y 32.
		assertEquals(leader.x + 8 - 120, GameMap.viewX);
	}

	@Test
	public void villagersTalkAndStandInTheWay() {
		Phone.newGame();
		Phone.enter(11, 160, 192, 1);
		Phone.press(Phone.FIRE);
		assertEquals("[3]", Phone.readAll());
		Phone.hold(Phone.UP, 3);
		// Three frames of up leave y at 192, because the villager just talked to stands in the
		// way.
		assertEquals(192, Phone.leader().y);
		Phone.enter(12, 320, 192, 1);
		Phone.press(Phone.FIRE);
		assertEquals("[6]", Phone.readAll());
		Phone.sleep(1500);
		assertEquals(0, Phone.game().map.states[0]);
	}

	@Test
	public void entryEventsFireWhereAndWhenTheyShould() {
		Phone.newGame();
		assertEquals("[7, 8, 9]", Phone.enter(14, 224, 240, 0));
		assertEquals(2, Phone.game().partySize);
		// Entering the same spot again shows no text, so this entry event runs only once.
		assertEquals("[]", Phone.enter(14, 224, 240, 0));
		Phone.enter(16, 16, 240, 2);
		Phone.hold(Phone.LEFT, 8);
		assertEquals("[10]", Phone.readAll());
		assertEquals("[13, 14]", Phone.enter(19, 16, 240, 0));
		assertEquals("[15, 16]", Phone.enter(12, 16, 240, 0));
		Phone.enter(28, 240, 272, 1);
		Phone.press(Phone.FIRE);
		assertEquals("[17]", Phone.readAll());
		assertEquals("[18]", Phone.enter(29, 16, 240, 0));
	}

	@Test
	public void openingsLeadOnAndStageGatesWantTheirUnlock() {
		Phone.newGame();
		Phone.enter(11, 448, 256, 3);
		Phone.hold(Phone.RIGHT, 8);
		Phone.readAll();
		// Walking off the right edge of scene 11 opens scene 12 with the leader at (16, 240), and
		// scene 11 is kept as the scene it came from.
		assertEquals(12, Phone.game().sceneId);
		assertEquals(11, Phone.game().fromSceneId);
		assertEquals(16, Phone.leader().x);
		assertEquals(240, Phone.leader().y);
		Phone.enter(19, 448, 240, 3);
		Phone.hold(Phone.RIGHT, 8);
		Phone.waitFor(GameScreen.STATE_UNLOCK_OFFER);
		assertEquals(0, GameScreen.unlockIndex);
		// Declining with the right soft key keeps the leader in scene 19.
		Phone.keys(Phone.SOFT_RIGHT);
		assertEquals(19, Phone.game().sceneId);
		GameScreen.unlockFlags[0] = 1;
		// With unlock 0 marked as owned, the same walk passes the gate into scene 21 and stage 1.
		Phone.hold(Phone.RIGHT, 8);
		Phone.readAll();
		assertEquals(21, Phone.game().sceneId);
		assertEquals(1, GameCore.stage);
	}

	@Test
	public void savePointSavesAndBothContinuesResumeThere() {
		Phone.newGame();
		Phone.enter(14, 320, 352, 1);
		Phone.keys(Phone.FIRE);
		// At the save point, the first fire asks for unlock 2; only after that flag is set does
		// fire open the save screen.
		assertEquals(GameScreen.STATE_UNLOCK_OFFER, GameScreen.currentState);
		assertEquals(2, GameScreen.unlockIndex);
		Phone.keys(Phone.SOFT_RIGHT);
		GameScreen.unlockFlags[2] = 1;
		Phone.keys(Phone.FIRE);
		assertEquals(GameScreen.STATE_SAVE, GameScreen.currentState);
		Phone.keys(Phone.FIRE);
		Phone.readAll();
		assertEquals(14, Phone.game().sceneId);
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_MENU);
		// Right then fire on the main menu continues from the save, which must restore the scene,
		// the party size and the position.
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.readAll();
		assertEquals(14, Phone.game().sceneId);
		assertEquals(2, Phone.game().partySize);
		assertEquals(320, Phone.leader().x);
		assertEquals(352, Phone.leader().y);
	}

	@Test
	public void inGameMenuResumesListsKeysTogglesSoundAndLeaves() {
		Phone.newGame();
		Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_GAMEPLAY);
		Phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_KEY_LIST);
		Phone.keys(Phone.RIGHT);
		assertEquals(1, GameScreen.menuIndex);
		Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_GAME_SOUND);
		Phone.keys(Phone.LEFT);
		// Left on the sound screen moves the setting from the 0 that Phone.menu resets it to, up
		// to 1.
		assertEquals(1, GameScreen.soundSetting);
		Phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_RETURN_NOTICE);
		Phone.waitFor(GameScreen.STATE_MENU);
	}

	@Test
	public void losingTheScreenPausesUntilRightSoft() {
		Phone.newGame();
		Phone.run(() -> GameScreen.instance.hideNotify());
		assertEquals(GameScreen.STATE_PAUSED, GameScreen.currentState);
		Phone.run(() -> GameScreen.instance.showNotify());
		Phone.sleep(300);
		// Regaining the screen does not resume play by itself; the state stays paused until the
		// right soft key is pressed.
		assertEquals(GameScreen.STATE_PAUSED, GameScreen.currentState);
		Phone.keys(Phone.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_GAMEPLAY, GameScreen.currentState);
	}
}
