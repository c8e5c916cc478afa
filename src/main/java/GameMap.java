import javax.microedition.lcdui.Graphics;

/**
 * One scene of 30 x 30 tiles of 16 px, with its actors. Scene ids run 11..34; the tables below
 * hold one row a scene (20 and 30 empty) and one row an actor.
 */
public class GameMap {

	static final int TILE = 16;
	static final int SIZE = 30;
	static int viewX;
	static int viewY;

	// {north, south, west, east} target scene ids, 0 none, indexed by sceneId - 11
	static final byte exits[][] = { { 0, 0, 0, 12 }, { 0, 0, 11, 13 }, { 14, 18, 12, 19 }, { 15, 13, 0, 16 },
			{ 0, 14, 0, 17 }, { 17, 0, 14, 0 }, { 0, 16, 15, 0 }, { 13, 0, 0, 0 }, { 0, 0, 13, 21 }, { 0, 0, 0, 0 },
			{ 0, 0, 19, 22 }, { 0, 0, 21, 23 }, { 24, 0, 22, 0 }, { 25, 23, 0, 0 }, { 0, 24, 0, 26 },
			{ 27, 0, 25, 28 }, { 0, 26, 0, 0 }, { 0, 0, 26, 29 }, { 0, 0, 28, 31 }, { 0, 0, 0, 0 }, { 0, 0, 29, 32 },
			{ 33, 0, 31, 34 }, { 0, 32, 0, 0 }, { 0, 0, 32, 0 } };

	/**
	 * {scene, npc id, type, column, row, data}. Types: 0 NPC (data: its event), 1 enemy (hp), 2 save
	 * point (unlock id), 3 boss (hp), 4 herb and 5 life fruit (inventory slot).
	 */
	static final byte actorTable[][] = { { 11, 1, 0, 10, 10, 1 }, { 11, 2, 0, 18, 10, 3 }, { 11, 20, 4, 5, 25, 0 },
			{ 12, 6, 0, 20, 10, 6 }, { 13, 30, 1, 10, 20, 2 }, { 13, 31, 1, 20, 8, 2 }, { 14, 40, 2, 20, 20, 2 },
			{ 15, 32, 1, 15, 10, 2 }, { 16, 33, 1, 15, 20, 3 }, { 16, 21, 5, 25, 25, 1 }, { 17, 7, 0, 15, 15, 7 },
			{ 18, 8, 0, 15, 15, 8 }, { 19, 34, 1, 15, 15, 3 }, { 21, 35, 1, 10, 10, 3 }, { 22, 36, 1, 20, 20, 3 },
			{ 23, 22, 4, 15, 15, 2 }, { 24, 37, 1, 15, 15, 4 }, { 25, 38, 1, 10, 20, 4 }, { 26, 41, 2, 15, 10, 3 },
			{ 27, 39, 1, 15, 15, 4 }, { 28, 23, 0, 15, 15, 23 }, { 29, 42, 1, 15, 20, 5 }, { 31, 43, 1, 15, 15, 5 },
			{ 32, 44, 2, 15, 10, 4 }, { 33, 9, 0, 15, 10, 9 }, { 34, 50, 3, 14, 10, 20 } };

	// per actor type: {image, frame width, frame height, frames}
	static final byte sprites[][] = { { 13, 16, 24, 2 }, { 14, 16, 16, 2 }, { 16, 16, 16, 1 }, { 15, 32, 32, 2 },
			{ 17, 16, 16, 1 }, { 18, 16, 16, 1 } };

	byte tiles[][] = new byte[SIZE][SIZE];
	int actorCount;
	byte npcIds[] = new byte[8];
	byte types[] = new byte[8];
	int actorX[] = new int[8];
	int actorY[] = new int[8];
	int data[] = new int[8];
	byte states[] = new byte[8];
	byte timers[] = new byte[8];
	byte animFrame;

	static void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}

	void load(int sceneId) {
		byte exit[] = exits[sceneId - 11];
		for (int row = 0; row < SIZE; row++) {
			for (int col = 0; col < SIZE; col++) {
				boolean border = row == 0 || col == 0 || row == SIZE - 1 || col == SIZE - 1;
				boolean middle = row == 14 || row == 15 || col == 14 || col == 15;
				boolean opening = middle && (row == 0 && exit[0] != 0 || row == SIZE - 1 && exit[1] != 0
						|| col == 0 && exit[2] != 0 || col == SIZE - 1 && exit[3] != 0);
				tiles[row][col] = (byte) (border && !opening ? 1 : 0);
			}
		}
		actorCount = 0;
		for (int i = 0; i < actorTable.length; i++) {
			byte actor[] = actorTable[i];
			if (actor[0] == sceneId) {
				npcIds[actorCount] = actor[1];
				types[actorCount] = actor[2];
				actorX[actorCount] = actor[3] * TILE;
				actorY[actorCount] = actor[4] * TILE;
				data[actorCount] = actor[5];
				states[actorCount] = (byte) (actor[2] == 0 || actor[2] == 2 ? 7 : 1);
				if (actor[2] >= 4 && GameCore.inventory[actor[5]] == 1) {
					states[actorCount] = 0;
				}
				actorCount++;
			}
		}
	}

	void setActorState(int npcId, byte state) {
		for (int i = 0; i < actorCount; i++) {
			if (npcIds[i] == npcId) {
				states[i] = state;
				timers[i] = 0;
			}
		}
	}

	int clampViewX(int x) {
		return Math.max(0, Math.min(SIZE * TILE - GameScreen.SCREEN_WIDTH, x - GameScreen.SCREEN_WIDTH / 2));
	}

	int clampViewY(int y) {
		return Math.max(0, Math.min(SIZE * TILE - GameScreen.SCREEN_HEIGHT, y - GameScreen.SCREEN_HEIGHT / 2));
	}

	void animate() {
		animFrame ^= 1;
	}

	// a leaving actor rises 2 px a tick and is gone after 8 ticks
	void tick() {
		for (int i = 0; i < actorCount; i++) {
			if (states[i] == 2) {
				actorY[i] -= 2;
				if (++timers[i] >= 8) {
					states[i] = 0;
				}
			}
		}
	}

	// whether the 16 x 16 box at (x, y) meets a wall tile; outside the map is open
	boolean wall(int x, int y) {
		for (int row = Math.max(0, y / TILE); row <= Math.min(SIZE - 1, (y + TILE - 1) / TILE); row++) {
			for (int col = Math.max(0, x / TILE); col <= Math.min(SIZE - 1, (x + TILE - 1) / TILE); col++) {
				if (tiles[row][col] == 1) {
					return true;
				}
			}
		}
		return false;
	}

	// the first actor not gone whose type bit is in typeMask and whose footprint meets the box, or -1
	int actorAt(int x, int y, int typeMask) {
		for (int i = 0; i < actorCount; i++) {
			if (states[i] != 0 && (typeMask & 1 << types[i]) != 0 && Math.abs(actorX[i] - x) < TILE
					&& Math.abs(actorY[i] - y) < TILE) {
				return i;
			}
		}
		return -1;
	}

	// walls, NPCs and save points stop the party
	boolean blocked(int x, int y) {
		return wall(x, y) || actorAt(x, y, 1 | 4) >= 0;
	}

	void draw() {
		for (int row = viewY / TILE; row <= Math.min(SIZE - 1, (viewY + GameScreen.SCREEN_HEIGHT) / TILE); row++) {
			for (int col = viewX / TILE; col <= Math.min(SIZE - 1, (viewX + GameScreen.SCREEN_WIDTH) / TILE); col++) {
				RenderQueue.addImage(tiles[row][col], col * TILE, row * TILE, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			if (states[i] != 0) {
				byte sprite[] = sprites[types[i]];
				RenderQueue.addImageRegion(sprite[0], actorX[i], actorY[i] + TILE, animFrame % sprite[3] * sprite[1], 0,
						sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100 + actorY[i] + TILE);
			}
		}
	}
}
