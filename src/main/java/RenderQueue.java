/*
 * Each add call fills one slot of the parallel static arrays, keyed by a type code. render then
 * replays one slot with the matching Graphics call: 3 draws a whole image, 5 an image region, 4
 * text, 0 a rounded rectangle, 2 an arc, and any other code a plain rectangle. Images are loaded
 * from "/id.png" on first use and stay cached until freed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static draw queue. Each add call writes item count and links it into order and layers;
 * GameScreen sorts by layer and calls render for each item at the end of paint.
 */
public final class RenderQueue {

	static final int MAX_ITEMS = 1024;
	/**
	 * The next free slot, and so the number of queued items. The add methods only increase it.
	 */
	static int count;
	static int order[] = new int[MAX_ITEMS];
	static int layers[] = new int[MAX_ITEMS];
	static byte types[] = new byte[MAX_ITEMS];
	static int imageIds[] = new int[MAX_ITEMS];
	static int xs[] = new int[MAX_ITEMS];
	static int ys[] = new int[MAX_ITEMS];
	static int widths[] = new int[MAX_ITEMS];
	static int heights[] = new int[MAX_ITEMS];
	static int srcXs[] = new int[MAX_ITEMS];
	static int srcYs[] = new int[MAX_ITEMS];
	static int anchors[] = new int[MAX_ITEMS];
	static byte transforms[] = new byte[MAX_ITEMS];
	static int colors[] = new int[MAX_ITEMS];
	static int shapeA[] = new int[MAX_ITEMS];
	static int shapeB[] = new int[MAX_ITEMS];
	static boolean fills[] = new boolean[MAX_ITEMS];
	static String texts[] = new String[MAX_ITEMS];

	// cached images by id; ids run below 128
	static Image images[] = new Image[128];

	/**
	 * Only the common fields are written here. Per-type fields such as widths or texts keep
	 * whatever an earlier item left in this slot, so each type must set every field render reads
	 * for it.
	 */
	private static int add(byte type, int x, int y, int anchor, int layer) {
		int i = count;
		types[i] = type;
		xs[i] = x;
		ys[i] = y;
		anchors[i] = anchor;
		order[i] = i;
		layers[i] = layer;
		count++;
		return i;
	}

	public static void addImage(int id, int x, int y, int anchor, byte transform, int layer) {
		// Type 3: render draws the full image, and the anchor applies to its whole width and
		// height.
		int i = add((byte) 3, x, y, anchor, layer);
		imageIds[i] = id;
		transforms[i] = transform;
	}

	public static void addImageRegion(int id, int x, int y, int srcX, int srcY, int width, int height, int anchor,
			byte transform, int layer) {
		// Type 5: the srcX, srcY, width, height rectangle of the image. For example, GameCore's
		// energy bar asks for width 35 * 60 / 100 = 21 px at energy 60.
		int i = add((byte) 5, x, y, anchor, layer);
		imageIds[i] = id;
		srcXs[i] = srcX;
		srcYs[i] = srcY;
		widths[i] = width;
		heights[i] = height;
		transforms[i] = transform;
	}

	public static void addClip(int id, int x, int y, byte rect[], int anchor, byte transform, int layer) {
		// rect is {srcX, srcY, width, height}.
		addImageRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
	}

	public static void addShortClip(int id, int x, int y, short rect[], int anchor, byte transform, int layer) {
		addImageRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
	}

	public static void addText(byte type, String text, int x, int y, int anchor, int color, int layer) {
		// render draws text only when type is 4; any other code treats the slot as a shape.
		int i = add(type, x, y, anchor, layer);
		texts[i] = text;
		colors[i] = color;
	}

	public static void addRect(byte type, int x, int y, int width, int height, boolean fill, int anchor, int color,
			int layer) {
		// A rectangle is a shape with both arc sizes 0. Type 0 then draws square corners, and
		// types other than 0, 2 and 4 go to the plain rectangle calls.
		addShape(type, x, y, width, height, 0, 0, fill, anchor, color, layer);
	}

	public static void addShape(byte type, int x, int y, int width, int height, int a, int b, boolean fill,
			int anchor, int color, int layer) {
		// For type 0, a and b are the corner arc width and height; for type 2 they are the start
		// angle and arc angle in degrees; other types ignore them.
		int i = add(type, x, y, anchor, layer);
		widths[i] = width;
		heights[i] = height;
		shapeA[i] = a;
		shapeB[i] = b;
		fills[i] = fill;
		colors[i] = color;
	}

	public static void render(Graphics g, int i) {
		int x = xs[i];
		int y = ys[i];
		int w = widths[i];
		int h = heights[i];
		int anchor = anchors[i];
		// Only transform 1 mirrors; every other value draws unflipped.
		int transform = transforms[i] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		switch (types[i]) {
		case 3:
			Image image = getImage(imageIds[i]);
			// drawRegion over the whole image lets the transform and anchor work the same way as
			// for regions.
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			break;
		case 5:
			g.drawRegion(getImage(imageIds[i]), srcXs[i], srcYs[i], w, h, transform, x, y, anchor);
			break;
		case 4:
			g.setColor(colors[i]);
			g.drawString(texts[i], x, y, anchor);
			break;
		default:
			// shapes: the anchor places the width x height box
			if ((anchor & Graphics.HCENTER) != 0) {
				// The shape calls take a top-left corner, so the anchor is applied by hand. For
				// example, HCENTER with width 40 at x 100 gives left 80, and BOTTOM with height 10
				// at y 50 gives top 40.
				x -= w / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= w;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= h / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= h;
			}
			g.setColor(colors[i]);
			if (types[i] == 0) {
				if (fills[i]) {
					g.fillRoundRect(x, y, w, h, shapeA[i], shapeB[i]);
				} else {
					g.drawRoundRect(x, y, w, h, shapeA[i], shapeB[i]);
				}
			} else if (types[i] == 2) {
				if (fills[i]) {
					g.fillArc(x, y, w, h, shapeA[i], shapeB[i]);
				} else {
					g.drawArc(x, y, w, h, shapeA[i], shapeB[i]);
				}
			} else if (fills[i]) {
				g.fillRect(x, y, w, h);
			} else {
				g.drawRect(x, y, w, h);
			}
			break;
		}
	}

	public static Image getImage(int id) {
		// On the first request the image is loaded. If loading throws IOException the slot stays
		// null and null is returned, so the next call tries again. id must lie in 0..127.
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + id + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return images[id];
	}

	public static void freeImage(int id) {
		images[id] = null;
	}

	public static void freeImages(int keep[]) {
		// Every cached id not listed in keep is dropped; getImage reloads it on its next use.
		for (int id = 0; id < images.length; id++) {
			boolean kept = false;
			for (int k = 0; k < keep.length; k++) {
				kept |= keep[k] == id;
			}
			if (!kept) {
				images[id] = null;
			}
		}
	}
}
