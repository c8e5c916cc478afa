import javax.microedition.lcdui.Graphics;

/**
 * One of the three heroes. (x, y) is the bottom-left of its 16 x 24 sprite; its footprint is the
 * 16 x 16 box above y. Facing: 0 down, 1 up, 2 left, 3 right.
 */
public class Hero {

	// frames in which the party takes no damage
	static int invincibleTimer;
	int index;
	int x;
	int y;
	int hp;
	int maxHp;
	int facing;
	int skill;
	int energy;
	// 0 stand, 1 walk, 2 skill, 5 revive
	int action;
	int actionTimer;

	Hero(int index) {
		this.index = index;
	}

	void setAction(byte action) {
		this.action = action;
		actionTimer = action == 2 ? 4 : action == 5 ? 10 : 0;
	}

	void drawAt(int x, int y, int frame) {
		RenderQueue.addImageRegion(10 + index, x, y, frame * 16, 0, 16, 24, Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
				100 + y);
	}

	// on the map: blinks while reviving or invincible
	void draw() {
		if ((action == 5 || invincibleTimer > 0) && GameScreen.frameCount % 2 == 1) {
			return;
		}
		drawAt(x, y, facing * 2 + (action == 1 ? GameScreen.frameCount / 2 % 2 : 0));
	}
}
