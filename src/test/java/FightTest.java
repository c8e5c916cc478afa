/*
 * Plays new games through Phone key presses and checks GameCore's combat rules. It covers energy
 * rates, skill toggling, passing the lead, healing, enemy chase and contact damage, the range of
 * the skill effect, pickups kept across a save, the revive offer and the boss ending. The tests
 * read heroes, map actor arrays and static flags directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

	@Test
	public void energyFillsSkillsSwitchAndTheLeadPasses() {
		Phone.newGame();
		Hero leader = Phone.leader();
		Phone.keys(Phone.FIRE);
		assertTrue(leader.energy > 0);
		Phone.until(() -> leader.energy == 100);
		Phone.keys(Phone.FIRE);
		// Hero 0's skill 0 gains 4 energy a frame; its skill 1 gains 2, and unlockFlags[6] doubles
		// that back to 4.
		assertEquals(4, Phone.energyRate());
		Phone.keys(GameScreen.KEY_NUM3);
		assertEquals(1, leader.skill);
		assertEquals(2, Phone.energyRate());
		GameScreen.unlockFlags[6] = 1;
		assertEquals(4, Phone.energyRate());
		Phone.enter(33, 240, 192, 1);
		// Scene 33's NPC stands at (240, 160). Facing up from (240, 192), fire checks y = 192 - 16
		// - 16 = 160 and meets it. Its event 9 shows texts 19 and 20 and joins hero 2, so
		// partySize becomes 3.
		Phone.keys(Phone.FIRE);
		assertEquals("[19, 20]", Phone.readAll());
		assertEquals(3, Phone.game().partySize);
		// Each NUM0 passes the lead on, 0 to 1 to 2, and copies x, y and facing to the new leader.
		// NUM3 then sets hero 2 to skill 1, whose range 0 heals the party.
		Phone.keys(GameScreen.KEY_NUM0, GameScreen.KEY_NUM0, GameScreen.KEY_NUM3);
		Hero luke = Phone.leader();
		assertEquals(2, GameCore.leaderIndex);
		assertEquals(240, luke.x);
		assertEquals(1, luke.facing);
		Phone.run(() -> Phone.game().heroes[0].hp = 1);
		// Turning down makes fire face away from the NPC, so it uses the skill instead of talking.
		Phone.keys(Phone.DOWN);
		Phone.until(() -> luke.energy == 100);
		Phone.keys(Phone.FIRE);
		// The range-0 skill sets every hero's hp to its maxHp, 3.
		assertEquals(3, Phone.game().heroes[0].hp);
	}

	@Test
	public void enemiesComeHurtAndFallToSkills() {
		Phone.newGame();
		GameScreen.unlockFlags[6] = 1;
		// Scene 13's first enemy starts at (160, 320) with 2 hp. It is within 96 px of the
		// leader's box at y 416, so it closes 1 px a frame until contact costs 1 hp and gives 10
		// invincible frames.
		Phone.enter(13, 160, 432, 1);
		Hero leader = Phone.leader();
		GameMap map = Phone.game().map;
		Phone.until(() -> leader.hp == 2);
		assertTrue(Hero.invincibleTimer > 0);
		Phone.keys(Phone.FIRE);
		// Skill 0 has range 1 and power 1, so it hits the enemy in the faced tile: 2 - 1 = 1.
		assertEquals(1, map.data[0]);
		Phone.sleep(300);
		// 300 ms is about 3 frames, still inside the 10-frame invincibility.
		assertEquals(2, leader.hp);
		GameScreen.unlockFlags[7] = 1;
		Phone.run(() -> Hero.invincibleTimer = 600);
		// With flag 7 doubling power, the range-4 skill deals 1 * 2 = 2, enough for the 1 hp left.
		// The 600-frame invincibility keeps the leader from being hurt meanwhile.
		Phone.keys(GameScreen.KEY_NUM1);
		Phone.until(() -> leader.energy == 100);
		Phone.keys(Phone.FIRE);
		Phone.until(() -> map.states[0] == 0);
		Phone.keys(Phone.DOWN);
		Phone.until(() -> leader.energy == 100);
		Phone.keys(Phone.FIRE);
		Phone.until(() -> !Phone.game().effectActive);
		// The effect flies 8 px a frame and stops on the first wall box or once more than its 64
		// px range is spent; effectY keeps that last position.
		assertEquals(456, Phone.game().effectY);
		Phone.keys(Phone.RIGHT);
		Phone.until(() -> leader.energy == 100);
		Phone.keys(Phone.FIRE);
		Phone.until(() -> !Phone.game().effectActive);
		assertEquals(232, Phone.game().effectX);
	}

	@Test
	public void herbsAndFruitHealStayPickedAndSurviveASave() {
		Phone.newGame();
		Hero leader = Phone.leader();
		Phone.run(() -> leader.hp = 2);
		Phone.enter(11, 80, 432, 1);
		// The herb in scene 11 lies at (80, 400). One 4 px step up brings the leader's box within
		// 16 px, so hp goes from 2 to 3 and inventory slot 0 is set.
		Phone.hold(Phone.UP, 2);
		assertEquals(3, leader.hp);
		assertEquals(1, GameCore.inventory[0]);
		Phone.enter(23, 240, 272, 1);
		Phone.hold(Phone.UP, 2);
		// The leader is already at maxHp 3, so the herb sets inventory slot 2 but leaves hp at 3.
		assertEquals(3, leader.hp);
		assertEquals(1, GameCore.inventory[2]);
		Phone.enter(16, 400, 432, 1);
		Phone.hold(Phone.UP, 2);
		// The life fruit, type 5, raises maxHp from 3 to 4 before healing, so hp also reaches 4.
		assertEquals(4, leader.maxHp);
		assertEquals(4, leader.hp);
		Phone.run(() -> {
			try {
				GameScreen.instance.saveGame(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Phone.menu();
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.readAll();
		assertEquals(16, Phone.game().sceneId);
		// GameMap.load sets state 0 for a pickup whose inventory slot is already 1, so the fruit,
		// actor 1 of scene 16, stays gone after loading.
		assertEquals(0, Phone.game().map.states[1]);
		assertEquals(4, Phone.leader().maxHp);
	}

	@Test
	public void deathOffersReviveDeclinedToTheMenuPaidPlaysOn() {
		Phone.newGame();
		Phone.run(() -> Phone.leader().hp = 1);
		Phone.enter(13, 160, 432, 1);
		Phone.waitFor(GameScreen.STATE_UNLOCK_OFFER);
		// When hp falls to 0, GameCore.update requests unlock slot 5.
		assertEquals(5, GameScreen.unlockIndex);
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(GameScreen.STATE_MENU);
		assertEquals(3, GameCore.heroStats[0][12]);
		Phone.newGame();
		Phone.run(() -> Phone.leader().hp = 1);
		Phone.enter(13, 160, 432, 1);
		Phone.waitFor(GameScreen.STATE_UNLOCK_OFFER);
		Phone.run(() -> GameScreen.instance.applyUnlock());
		assertEquals(GameScreen.STATE_GAMEPLAY, GameScreen.currentState);
		assertEquals(3, Phone.leader().hp);
		assertEquals(5, Phone.leader().action);
		assertTrue(Hero.invincibleTimer > 90);
	}

	@Test
	public void theBossFallingShowsTheEndingAndReturnsToTheMenu() {
		Phone.newGame();
		Phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_KEY_LIST);
		Phone.keys(Phone.SOFT_RIGHT, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_GAMEPLAY);
		GameScreen.unlockFlags[6] = 1;
		Phone.enter(34, 224, 256, 1);
		// The boss's hp is cut to 1, so one hit of the ranged skill ends it. A hit that empties a
		// type-3 actor sets storyMode and closes the scene.
		Phone.run(() -> Phone.game().map.data[0] = 1);
		Phone.keys(GameScreen.KEY_NUM3);
		Phone.until(() -> GameScreen.currentState != GameScreen.STATE_GAMEPLAY || Phone.leader().energy == 100);
		Phone.keys(Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_DIALOG);
		assertTrue(GameCore.storyMode);
		// Only text 223 is shown before the menu returns, and by then storyMode is false again.
		assertEquals("[223]", Phone.readUntil(GameScreen.STATE_MENU));
		assertFalse(GameCore.storyMode);
		while (GameScreen.menuIndex != 2) {
			Phone.keys(Phone.RIGHT);
		}
		Phone.keys(Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_HELP);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until(() -> GameScreen.currentState != GameScreen.STATE_HELP);
		assertEquals(GameScreen.STATE_MENU, GameScreen.currentState);
	}
}
