import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: a new game's data, scene loading, the party, events, travel, skills and
 * enemies. Heroes: 0 兰修斯, 1 帝瑟, 2 露可.
 */
public class GameCore {

	static boolean storyMode;
	static byte eventFlags[][] = new byte[30][2];
	// per hero: 0 x, 1 y, 2 facing, 3 skill, 4 energy, 10 maxHp, 12 hp
	static short heroStats[][] = new short[3][13];
	static byte inventory[] = new byte[8];
	static byte stage;
	static byte leaderIndex;

	// {power, range in tiles, energy a frame} per hero and skill; range 0 fills every hero's hp
	static final byte skills[][][] = { { { 1, 1, 4 }, { 1, 4, 2 } }, { { 2, 1, 2 }, { 1, 4, 2 } },
			{ { 2, 1, 3 }, { 0, 0, 1 } } };
	// {event, first text, lines, speaker, portrait, flag row, flag column, joins}, -1 none
	static final byte events[][] = { { 0, 0, 3, 0, 0, 0, 1, -1 }, { 1, 3, 1, 4, -1, -1, -1, -1 },
			{ 3, 4, 2, 3, 3, -1, -1, -1 }, { 6, 6, 1, 5, -1, -1, -1, -1 }, { 5, 7, 3, 1, 1, -1, -1, 1 },
			{ 2, 10, 1, 1, 1, -1, -1, -1 }, { 7, 11, 1, 4, -1, -1, -1, -1 }, { 8, 12, 1, 4, -1, -1, -1, -1 },
			{ 10, 13, 2, 3, 3, 10, 0, -1 }, { 17, 15, 2, 3, 3, 10, 1, -1 }, { 23, 17, 1, 4, -1, 28, 1, -1 },
			{ 24, 18, 1, 0, 0, -1, -1, -1 }, { 9, 19, 2, 2, 2, -1, -1, 2 } };
	// stage gates {from scene, to scene}: passing needs unlockFlags[stage]
	static final byte gates[][] = { { 19, 21 }, { 28, 29 } };
	// step per facing (down, up, left, right)
	static final int stepX[] = { 0, 0, -1, 1 };
	static final int stepY[] = { 1, -1, 0, 0 };

	int sceneId;
	int fromSceneId;
	int partySize;
	int eventId;
	int dialogCounter;
	int activeNpc;
	int loadProgress;
	int mapLoadProgress;
	boolean eventPending;
	Hero heroes[] = { new Hero(0), new Hero(1), new Hero(2) };
	GameMap map = new GameMap();
	Random random = new Random();

	// the one skill effect in flight: box position, facing, px left to fly, power
	boolean effectActive;
	int effectX;
	int effectY;
	int effectFacing;
	int effectLeft;
	int effectPower;

	int randomInt(int n) {
		return random.nextInt(n);
	}

	// a new game, one piece a call; true after the fifth
	boolean loadStep() {
		loadProgress++;
		switch (loadProgress) {
		case 1:
			eventFlags = new byte[30][2];
			inventory = new byte[8];
			stage = 0;
			storyMode = false;
			break;
		case 2:
			sceneId = 11;
			fromSceneId = 11;
			partySize = 1;
			leaderIndex = 0;
			break;
		case 3:
			for (int i = 0; i < heroStats.length; i++) {
				heroStats[i] = new short[13];
				heroStats[i][0] = 224;
				heroStats[i][1] = 256;
				heroStats[i][10] = 3;
				heroStats[i][12] = 3;
			}
			break;
		case 4:
			loadImages(10, 12);
			RenderQueue.getImage(95);
			RenderQueue.getImage(112);
			RenderQueue.getImage(113);
			break;
		default:
			loadImages(0, 1);
			loadImages(13, 19);
			break;
		}
		return loadProgress >= 5;
	}

	private void loadImages(int first, int last) {
		for (int id = first; id <= last; id++) {
			RenderQueue.getImage(id);
		}
	}

	// the current scene, one piece a call; true after the fifth
	boolean loadMapStep() {
		mapLoadProgress++;
		switch (mapLoadProgress) {
		case 1:
			map.load(sceneId);
			break;
		case 2:
			for (int i = 0; i < heroes.length; i++) {
				Hero hero = heroes[i];
				short stats[] = heroStats[i];
				hero.x = stats[0];
				hero.y = stats[1];
				hero.facing = stats[2];
				hero.skill = stats[3];
				hero.energy = stats[4];
				hero.maxHp = stats[10];
				hero.hp = stats[12];
				hero.setAction((byte) 0);
			}
			break;
		case 3:
			// tiles, then the actors
			loadImages(0, 1);
			break;
		case 4:
			loadImages(13, 19);
			break;
		default:
			Sound.play(0);
			break;
		}
		return mapLoadProgress >= 5;
	}

	void storeHeroStats() {
		for (int i = 0; i < heroes.length; i++) {
			Hero hero = heroes[i];
			short stats[] = heroStats[i];
			stats[0] = (short) hero.x;
			stats[1] = (short) hero.y;
			stats[2] = (short) hero.facing;
			stats[3] = (short) hero.skill;
			stats[4] = (short) hero.energy;
			stats[10] = (short) hero.maxHp;
			stats[12] = (short) hero.hp;
		}
	}

	// shows one text in the dialog box
	void start(int textId, int speaker, int portrait) {
		GameScreen.textId = (short) textId;
		GameScreen.speakerIndex = (byte) speaker;
		GameScreen.portraitIndex = (byte) portrait;
		GameScreen.setState(GameScreen.STATE_DIALOG);
	}

	// the pending event's next line; after its last line the event is done
	private void showEvent() {
		for (int i = 0; i < events.length; i++) {
			byte event[] = events[i];
			if (event[0] == eventId) {
				start(event[1] + dialogCounter, event[3], event[4]);
				dialogCounter++;
				if (dialogCounter >= event[2]) {
					eventPending = false;
					if (event[5] >= 0) {
						eventFlags[event[5]][event[6]] = 1;
					}
					partySize = Math.max(partySize, event[7] + 1);
				}
				return;
			}
		}
	}

	// one gameplay frame
	void update() {
		if (eventPending) {
			showEvent();
			return;
		}
		Hero leader = heroes[leaderIndex];
		if (Hero.invincibleTimer > 0) {
			Hero.invincibleTimer--;
		}
		if (leader.actionTimer > 0 && --leader.actionTimer == 0) {
			leader.action = 0;
		}
		for (int i = 0; i < partySize; i++) {
			Hero hero = heroes[i];
			int rate = skills[i][hero.skill][2] * (GameScreen.unlockFlags[6] == 1 ? 2 : 1);
			hero.energy = Math.min(100, hero.energy + rate);
		}
		if (GameScreen.keyHeld && leader.action == 1) {
			walk(leader);
		}
		int pickup = map.actorAt(leader.x, leader.y - 16, 16 | 32);
		if (pickup >= 0) {
			if (map.types[pickup] == 5) {
				leader.maxHp = Math.min(6, leader.maxHp + 1);
			}
			leader.hp = Math.min(leader.maxHp, leader.hp + 1);
			inventory[map.data[pickup]] = 1;
			map.states[pickup] = 0;
		}
		updateScene();
		updateEffects();
		map.tick();
		map.animate();
		GameMap.setView(map.clampViewX(leader.x + 8), map.clampViewY(leader.y - 4));
		if (leader.hp <= 0) {
			GameScreen.requestUnlock(GameScreen.SLOT_5);
		}
	}

	// 4 px in the leader's facing unless blocked; out through an opening leaves the scene
	private void walk(Hero leader) {
		int x = leader.x + stepX[leader.facing] * 4;
		int y = leader.y + stepY[leader.facing] * 4;
		if (map.blocked(x, y - 16)) {
			return;
		}
		if (x < 0 || y - 16 < 0 || x > 464 || y > 480) {
			leaveScene(leader);
			return;
		}
		leader.x = x;
		leader.y = y;
	}

	private void leaveScene(Hero leader) {
		int facing = leader.facing;
		// exits are {north, south, west, east}
		int target = GameMap.exits[sceneId - 11][facing == 0 ? 1 : facing == 1 ? 0 : facing];
		if (stage < 2 && sceneId == gates[stage][0] && target == gates[stage][1]) {
			if (GameScreen.unlockFlags[stage] == 0) {
				GameScreen.requestUnlock(stage);
				leader.x -= stepX[facing] * 4;
				leader.y -= stepY[facing] * 4;
				return;
			}
			stage++;
		}
		fromSceneId = sceneId;
		sceneId = target;
		// just inside the opening that leads back
		leader.x = facing == 2 ? 448 : facing == 3 ? 16 : 224;
		leader.y = facing == 0 ? 32 : facing == 1 ? 464 : 240;
		storeHeroStats();
		GameScreen.setState(GameScreen.STATE_SCENE_CLOSE);
	}

	// enemies and the boss within 6 tiles come at the leader and hurt it on meeting
	void updateScene() {
		Hero leader = heroes[leaderIndex];
		int lx = leader.x;
		int ly = leader.y - 16;
		for (int i = 0; i < map.actorCount; i++) {
			if (map.states[i] != 1 || (map.types[i] != 1 && map.types[i] != 3)) {
				continue;
			}
			int x = map.actorX[i];
			int y = map.actorY[i];
			if (Math.abs(lx - x) > 96 || Math.abs(ly - y) > 96) {
				continue;
			}
			int nx = x + (lx > x ? 1 : lx < x ? -1 : 0);
			if (!map.wall(nx, y)) {
				map.actorX[i] = x = nx;
			}
			int ny = y + (ly > y ? 1 : ly < y ? -1 : 0);
			if (!map.wall(x, ny)) {
				map.actorY[i] = y = ny;
			}
			if (Hero.invincibleTimer == 0 && Math.abs(lx - x) < 16 && Math.abs(ly - y) < 16) {
				leader.hp--;
				Hero.invincibleTimer = 10;
			}
		}
	}

	// the skill effect flies 8 px a frame until a wall, its range or a foe
	void updateEffects() {
		if (!effectActive) {
			return;
		}
		effectX += stepX[effectFacing] * 8;
		effectY += stepY[effectFacing] * 8;
		effectLeft -= 8;
		int foe = map.actorAt(effectX, effectY, 2 | 8);
		if (map.wall(effectX, effectY) || effectLeft < 0) {
			effectActive = false;
		} else if (foe >= 0) {
			hit(foe, effectPower);
			effectActive = false;
		}
	}

	private void hit(int actor, int power) {
		map.data[actor] -= power * (GameScreen.unlockFlags[7] == 1 ? 2 : 1);
		if (map.data[actor] <= 0) {
			map.data[actor] = 0;
			map.states[actor] = 0;
			if (map.types[actor] == 3) {
				storyMode = true;
				GameScreen.setState(GameScreen.STATE_SCENE_CLOSE);
			}
		}
	}

	// the map, the leader, the effect and the HUD, in map coordinates
	void draw(Graphics g) {
		g.translate(-GameMap.viewX - g.getTranslateX(), -GameMap.viewY - g.getTranslateY());
		map.draw();
		Hero leader = heroes[leaderIndex];
		leader.draw();
		if (effectActive) {
			RenderQueue.addImage(19, effectX, effectY + 16, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 116 + effectY);
		}
		int x = GameMap.viewX + 4;
		int y = GameMap.viewY + 4;
		int anchor = Graphics.TOP | Graphics.LEFT;
		for (int i = 0; i < partySize; i++) {
			RenderQueue.addImage(113, x + i * 22, y, anchor, (byte) 0, 4000);
		}
		for (int i = 0; i < leader.hp; i++) {
			RenderQueue.addImageRegion(112, x + i * 14, y + 24, 45, 42, 13, 12, anchor, (byte) 0, 4000);
		}
		RenderQueue.addImageRegion(112, x, y + 40, 0, 42, 45, 7, anchor, (byte) 0, 4000);
		RenderQueue.addImageRegion(112, x + 5, y + 41, 0, 49, 35 * leader.energy / 100, 5, anchor, (byte) 0, 4001);
		RenderQueue.addImageRegion(95, x + 70, y, 0, 35, 17, 17, anchor, (byte) 0, 4000);
		RenderQueue.addImageRegion(95, x + 90, y + 3, 54, 5, 12, 12, anchor, (byte) 0, 4000);
	}

	void onKeyPressed(int code) {
		Hero leader = heroes[leaderIndex];
		switch (code) {
		case GameScreen.KEY_DOWN:
		case GameScreen.KEY_NUM8:
			startWalking(leader, 0);
			break;
		case GameScreen.KEY_UP:
		case GameScreen.KEY_NUM2:
			startWalking(leader, 1);
			break;
		case GameScreen.KEY_LEFT:
		case GameScreen.KEY_NUM4:
			startWalking(leader, 2);
			break;
		case GameScreen.KEY_RIGHT:
		case GameScreen.KEY_NUM6:
			startWalking(leader, 3);
			break;
		case GameScreen.KEY_FIRE:
		case GameScreen.KEY_NUM5:
			fire(leader);
			break;
		case GameScreen.KEY_NUM1:
		case GameScreen.KEY_NUM3:
			// two skills a hero, so previous and next are the same
			leader.skill = 1 - leader.skill;
			break;
		case GameScreen.KEY_NUM0:
			int next = (leaderIndex + 1) % partySize;
			heroes[next].x = leader.x;
			heroes[next].y = leader.y;
			heroes[next].facing = leader.facing;
			leaderIndex = (byte) next;
			break;
		default:
			break;
		}
	}

	private void startWalking(Hero leader, int facing) {
		leader.facing = facing;
		leader.setAction((byte) 1);
	}

	// talk to an NPC or use a save point in the tile faced, else use the skill at full energy
	private void fire(Hero leader) {
		int x = leader.x + stepX[leader.facing] * 16;
		int y = leader.y - 16 + stepY[leader.facing] * 16;
		int actor = map.actorAt(x, y, 1 | 4);
		if (actor >= 0 && map.types[actor] == 0) {
			activeNpc = map.npcIds[actor];
			eventId = map.data[actor];
			eventPending = true;
			dialogCounter = 0;
		} else if (actor >= 0) {
			int unlockId = map.data[actor];
			if (GameScreen.unlockFlags[unlockId] == 1) {
				try {
					GameScreen.instance.saveGame(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				GameScreen.setState(GameScreen.STATE_SAVE);
			} else {
				GameScreen.requestUnlock(unlockId);
			}
		} else if (leader.energy >= 100) {
			leader.energy = 0;
			leader.setAction((byte) 2);
			byte skill[] = skills[leaderIndex][leader.skill];
			if (skill[1] == 0) {
				for (int i = 0; i < heroes.length; i++) {
					heroes[i].hp = heroes[i].maxHp;
				}
			} else if (skill[1] == 1) {
				int foe = map.actorAt(x, y, 2 | 8);
				if (foe >= 0) {
					hit(foe, skill[0]);
				}
			} else {
				effectActive = true;
				effectX = leader.x;
				effectY = leader.y - 16;
				effectFacing = leader.facing;
				effectLeft = skill[1] * 16;
				effectPower = skill[0];
			}
		}
	}

	void onKeyReleased() {
		Hero leader = heroes[leaderIndex];
		if (leader.action == 1) {
			leader.setAction((byte) 0);
		}
	}
}
