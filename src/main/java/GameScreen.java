/*
 * Runs the whole game screen as one MIDP Canvas driven by a state machine: currentState picks what
 * paint draws each frame and how keyPressed reacts, and setState moves between states while
 * remembering the one left. Most draw methods do not paint directly but queue images, clips,
 * rectangles and text into RenderQueue with a layer number; paint ends by sorting that queue by
 * layer and rendering it, so anything drawn straight onto the Graphics, such as fillScreen, ends
 * up underneath. The static menuIndex is both the menu cursor and the frame counter that scripted
 * screens step through, and setState resets it. Game progress and bought unlock flags live in two
 * RecordStores through saveGame and loadGame, and the unlock shop sends purchase requests through
 * Billing and applies the result to the heroes held by GameCore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Much of the screen state is static, so it is shared by the class rather than held per instance;
 * the constructor also stores itself in instance.
 */
public final class GameScreen extends Canvas {

	public static byte sessionFlag = 0;
	/**
	 * Fixed 240x320 layout size: every position, centring and wipe grid below is computed from
	 * these constants, not from the canvas size the device reports.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	/**
	 * Font.getFont(face, style, size) with MIDP constants: face 0 is system, style 0 plain, and
	 * sizes 8, 0 and 16 are small, medium and large. glyphWidth and textWidth measure with
	 * largeFont.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);
	protected static final Font baseFont = Font.getFont(0, 0, 0);
	protected static final Font largeFont = Font.getFont(0, 0, 16);

	/**
	 * Negative codes are the device key codes keyPressed handles for navigation and soft keys; the
	 * KEY_NUM values below are the character codes of '0' to '9' and '*', matching Canvas.KEY_NUM0
	 * and its neighbours.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;
	public static final int KEY_CANCEL = -11;
	/**
	 * drawSplash passes KEY_NUM0 to keyPressed itself to advance past the splash and loading
	 * screens without a real key press.
	 */
	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM7 = 55;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_STAR = 42;

	/**
	 * State ids compared by paint and keyPressed; the three splash states are negative and advance
	 * A, B, C, then STATE_LOADING.
	 */
	protected static final byte STATE_SPLASH_A = -3;
	protected static final byte STATE_SPLASH_B = -2;
	protected static final byte STATE_SPLASH_C = -1;
	protected static final byte STATE_TITLE = 0;
	protected static final byte STATE_LOAD_MAP = 1;
	protected static final byte STATE_MENU = 2;
	protected static final byte STATE_GAME_MENU = 3;
	protected static final byte STATE_OPTIONS = 4;
	protected static final byte STATE_HELP = 5;
	protected static final byte STATE_ABOUT = 6;
	protected static final byte STATE_GAMEPLAY = 7;
	protected static final byte STATE_SAVE = 8;
	protected static final byte STATE_PAUSED = 9;
	protected static final byte STATE_DIALOG = 10;
	protected static final byte STATE_ACTION = 11;
	protected static final byte STATE_DIALOG_TWO = 13;

	protected static final byte STATE_SCENE_OPEN = 14;
	protected static final byte STATE_SCENE_CLOSE = 15;
	protected static final byte STATE_PLACE_NAME = 16;
	protected static final byte STATE_MAP = 17;
	protected static final byte STATE_ENDING = 18;
	protected static final byte STATE_EXIT = 19;

	protected static final byte STATE_LOADING = 20;
	protected static final byte STATE_RETURN_NOTICE = 21;
	protected static final byte STATE_UNUSED_22 = 22;
	protected static final byte STATE_INTRO_PAGE = 23;
	protected static final byte STATE_HEROES_PAGE = 24;
	protected static final byte STATE_GUIDE_PAGE = 25;
	protected static final byte STATE_CONTROLS_PAGE = 26;
	protected static final byte STATE_KEY_LIST = 27;
	protected static final byte STATE_NEW_GAME = 28;
	protected static final byte STATE_GAME_SOUND = 29;

	/**
	 * Starts at STATE_SPLASH_B. setState copies the old value into previousState, which the
	 * options, about, intro and key-list screens go back to on the right soft key.
	 */
	static byte currentState = STATE_SPLASH_B;
	static byte previousState = STATE_SPLASH_B;
	/**
	 * Shared cursor and frame counter: menus read it as the selected row, while the splash, intro,
	 * dialog, about, exit, return and purchase screens count frames in it. setState zeroes it, so
	 * every state begins at 0.
	 */
	static int menuIndex = 0;
	static int subMenuIndex = 0;
	static boolean soundOn = true;
	/**
	 * Incremented once per painted gameplay frame.
	 */
	public static int frameCount = 0;
	/**
	 * Kept in step with soundSetting by the sound screens; hideNotify clears it.
	 */
	public static boolean musicEnabled = true;
	GameCore game;
	/**
	 * Set by the constructor to the most recently created GameScreen.
	 */
	static GameScreen instance;
	Sound sound = new Sound();

	int scrollX = 0;
	int scrollY = 0;
	/**
	 * Source rectangles {x, y, width, height} for clips of image 60. Rows 0 to 6 follow the main
	 * menu's seven entries through menuIndex; other rows head the save, key list, sound, help and
	 * in-game menus.
	 */
	byte buttonFrames[][] = { { 54, 15, 51, 14 }, { 0, 15, 53, 14 }, { 0, 45, 52, 14 }, { 0, 30, 53, 14 },
			{ 54, 30, 52, 14 }, { 54, 0, 51, 14 }, { 0, 89, 61, 13 }, { 54, 75, 51, 14 }, { 54, 45, 51, 14 },
			{ 54, 60, 51, 14 }, { 1, 75, 52, 14 }, { 0, 0, 53, 14 }, { 1, 60, 52, 14 }, };

	/**
	 * Counter for drawBlinkPrompt, cycling 0 to 21; keyPressed sets it back to 0 when the main
	 * menu cursor moves, so the prompt animation restarts.
	 */
	byte introTimer = 0;
	/**
	 * Counter for drawWalker, cycling 0 to 9.
	 */
	byte walkFrame = 0;
	/**
	 * Seven pairs of key name and action, shown four strings per page by drawKeyList, so the 14
	 * entries make 4 pages and the last page holds only 2.
	 */
	private static final String menuLabels[] = { "方向上键", "向上移动", "方向下键", "向下移动", "方向左键", "向左移动", "方向右键", "向右移动", "OK键", "发动技能",
			"键盘1键", "切换技能", "键盘0键", "切换角色" };
	/**
	 * Flipped every key-list frame to alternate the page arrows between white and red.
	 */
	boolean blinkOn;
	/**
	 * Set when a row is chosen in the in-game menu; drawGameMenu then plays the closing animation
	 * and acts on menuIndex once animStep reaches 5.
	 */
	boolean selectPendingGameMenu = false;
	/**
	 * Marks that a screen was opened from the in-game menu; drawHelpMenu's exit returns to
	 * STATE_GAME_MENU while it is set, and drawReturnNotice and story dialogs clear it.
	 */
	boolean returnAfterSelect = false;
	byte animStep = 0;
	/**
	 * Top-left offsets of the 128-px background tile grid; x moves -1 and y +1 per frame, each
	 * wrapping inside -128..0.
	 */
	short bgTileX = 0;
	short bgTileY = -128;
	/**
	 * Same for the overlay grid, which steps 3 px per frame on layer 11, above the tiles on layer
	 * 10.
	 */
	short bgOverlayX = 0;
	short bgOverlayY = -128;
	/**
	 * sin of 0, 10, ..., 90 degrees times 1000, rounded (sin 10 = 0.1736 gives 174); sine and
	 * cosine fold every angle into this quarter wave.
	 */
	int sineTable[] = { 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000 };
	byte effectFrame = 0;
	/**
	 * Per-particle pixel offsets from the centre, recomputed by drawParticles on each call.
	 */
	int offsetX[] = { 0, 0, 0 };
	int offsetY[] = { 0, 0, 0 };
	/**
	 * Orbit radius in pixels for drawParticles; starts at 120 and shrinks by 2 per frame.
	 */
	int particleScale = 120;
	/**
	 * Angles in degrees of the three particles; modulo 360 they are 210, 330 and 90, spaced 120
	 * apart, and all drop by 10 each frame.
	 */
	int particleAngles[] = { 1290, 1410, 1170 };
	boolean particleFading = false;
	/**
	 * Position of the background sparkle, picked by scrollBackground when effectTimer reaches 10.
	 */
	int spriteX;
	int spriteY;
	/**
	 * Countdown between sparkles in scrollBackground; drawEffectFrame sets it back to 20 after its
	 * last frame.
	 */
	byte effectTimer = 20;
	/**
	 * Step counter for drawSaveMenu's party picture: 1 to 4 draw the heroes with drawAt, 5 and up
	 * draw fixed icons, and it stops at 6.
	 */
	byte fadeStep = 0;
	/**
	 * Place banner names indexed by sceneId - 11 in drawPlaceName; the 24 entries cover sceneId 11
	 * to 34.
	 */
	public static String[] placeNames = { "\u5149\u4e4b\u6751", "\u5149\u4e4b\u6751\u6751\u53e3",
			"\u6751\u53e3\u4e09\u5c94\u8def", "\u5149\u4e4b\u6751\u796d\u575b", "\u7cae\u4ed3\u6d1e\u53e3",
			"\u9648\u7cae\u7cae\u4ed3", "\u65b0\u7cae\u7cae\u4ed3", "\u5149\u4e4b\u6751\u897f\u90ca",
			"\u5149\u4e4b\u6751\u4e1c\u90ca", "", "\u5149\u4e4b\u6751\u7ed3\u754c\u5916", "\u4e1b\u6797\u5165\u53e3",
			"\u7687\u5bab\u62a4\u57ce\u6cb3", "\u5bab\u5916\u4e1b\u6797", "\u4e1b\u6797\u5c0f\u5f84",
			"\u5bab\u5916\u56db\u5c94\u8def", "\u5bab\u5916\u519b\u8425", "\u5bab\u5916\u6c34\u6e20",
			"\u7687\u5bab\u5730\u7262\u5165\u53e3", "", "\u5730\u7262", "\u5730\u7262\u4e2d\u67a2",
			"\u5211\u56da\u5ba4", "\u5730\u7262\u5bc6\u5ba4" };
	/**
	 * Frame index into drawPlaceName's slide positions, 0 to 13, reset when the banner ends.
	 */
	byte creditsStep = 0;
	/**
	 * Clips {x, y, width, height} of image 63 for the dialog bubble: row 0 is empty, rows 1 to 3
	 * are the growing opening frames and row 4 is the full 240x65 box. bubbleOffsets holds the
	 * draw offset for each row.
	 */
	short bubbleRects[][] = { { 0, 0, 0, 0 }, { 102, 93, 32, 5 }, { 0, 92, 100, 9 }, { 0, 65, 176, 27 },
			{ 0, 0, 240, 65 } };
	byte bubbleOffsets[][] = { { 0, 0 }, { 72, -28 }, { 38, -26 }, { 0, -17 }, { 0, 0 } };
	/**
	 * Frame index for drawAnimatedSprite, 0 to 5.
	 */
	byte animIndex = 0;
	/**
	 * All dialog text, filled by loadStrings and indexed by textId; null until the loading screen
	 * has read the resource.
	 */
	public static String stringTable[] = null;

	/**
	 * Speaker name clips of image 64, picked by speakerIndex in drawDialogBox; 15 rows give ids 0
	 * to 14.
	 */
	byte nameFrames[][] = { { 0, 36, 34, 12 }, { 0, 12, 34, 12 }, { 35, 0, 35, 12 }, { 35, 12, 35, 12 },
			{ 70, 0, 34, 12 }, { 70, 12, 34, 12 }, { 70, 24, 34, 12 }, { 35, 36, 35, 12 }, { 105, 24, 35, 12 },
			{ 0, 24, 34, 12 }, { 0, 0, 34, 12 }, { 70, 36, 34, 12 }, { 107, 36, 33, 12 }, { 105, 12, 35, 12 },
			{ 0, 48, 34, 12 } };

	/**
	 * Characters of the current two-line page already revealed, 0 to 2 * charsPerLine.
	 */
	static byte charsShown;
	/**
	 * Dialog line index of the first line on screen, moved two lines per page. The purchase screen
	 * reuses it as its first visible row.
	 */
	static int pageIndex = 0;
	static short textId;
	static byte speakerIndex;
	/**
	 * Portrait id for drawIcon, or -1 for a dialog with no portrait.
	 */
	static byte portraitIndex = -1;
	/**
	 * Set by the fire key on the last page; drawDialogBox then plays the bubble closing frames and
	 * leaves the dialog.
	 */
	static boolean textFinished = false;
	/**
	 * Characters per dialog line; the box shows two lines, so a page holds 20.
	 */
	static int charsPerLine = 10;
	static int textColor;
	/**
	 * Scene close wipe grid: 8 columns give cellSize 240 / 8 = 30 px and rowCount 320 / 30 + 1 =
	 * 11 rows, so revealCounts has 11 slots and revealLimit = 11 * 1 + 15 + 2 = 28. These
	 * initialisers run in declaration order, so each must stay below the fields it reads.
	 */
	byte cellCount = 8;
	byte threshold = 1;
	byte spareCount = 3;
	int cellSize = SCREEN_WIDTH / cellCount;
	int rowCount = SCREEN_HEIGHT / cellSize + 1;
	int revealCounts[] = new int[rowCount];
	/**
	 * Each row trails the one above by a frame, so when row 0 reaches 28 the last row is at 18,
	 * past the 15 that fills a 30-px cell: the screen is fully black when the wipe ends.
	 */
	int revealLimit = rowCount * threshold + cellSize / 2 + 2;

	/**
	 * Story lines for drawIntroPage, placed 17 px apart and scrolled upward.
	 */
	private static final String introText[] = { "\u7f8e\u4e3d\u7684\u53e4\u8001\u5927\u9646\u4e9a\u7279\u5170\u8482",
			"\u65af\u3002\u5b64\u72ec\u3001\u5bc2\u5bde\u5730\u4f2b\u7acb\u5728",
			"\u5927\u6d77\u7684\u4e2d\u592e\u3002\u5927\u9646\u7684\u7edf\u6cbb",
			"\u8005\u662f\u53e4\u8001\u7684\u8bfa\u65af\u738b\u65cf\uff0c\u5386",
			"\u4ee3\u7684\u56fd\u738b\u90fd\u65bd\u884c\u7740\u4ec1\u653f\uff0c",
			"\u6df1\u53d7\u6c11\u4f17\u7231\u6234\uff0c\u5728\u8bfa\u65af\u738b",
			"\u65cf\u7edf\u6cbb\u4e0b\u7684\u4e9a\u7279\u5170\u8482\u65af\u98ce",
			"\u8c03\u96e8\u987a\u767e\u59d3\u4eec\u5b89\u5c45\u4e50\u4e1a\u3002",
			"\u4f46\u662f\uff0c\u60c5\u51b5\u4ece\u4e8c\u5e74\u4e4b\u524d\u5f00",
			"\u59cb\u6539\u53d8\u2026\u2026\u4e8c\u5e74\u524d\u8bfa\u65af\u4e5d",
			"\u4e16\u75c5\u901d\u4e86\uff0c\u56fd\u5e08\u501f\u53e3\u5e1d\u745f",
			"\u738b\u5b50\u8fd8\u6709\u4e00\u5e74\u624d\u5230\u884c\u6210\u4eba",
			"\u793c\u7684\u5e74\u9f84\uff0c\u628a\u6301\u4e86\u653f\u6743\uff0c",
			"\u8d76\u8d70\u738b\u5b50\u3002\u5b9e\u884c\u4e86\u60e8\u65e0\u4eba",
			"\u9053\u7684\u82db\u653f\u3002\u4eba\u4eba\u6028\u58f0\u8f7d\u9053\u3002",
			"\u5b88\u62a4\u4e9a\u7279\u5170\u8482\u65af\u7684\u5929\u795e\u964d",
			"\u4e0b\u4e86\u5929\u7f5a\uff0c\u4e24\u5e74\u6765\u6ef4\u96e8\u672a",
			"\u4e0b\uff0c\u6240\u6709\u6c5f\u6cb3\u6e10\u6e10\u5e72\u67af\uff0c",
			"\u7530\u5730\u4e00\u7247\u8352\u829c\u2026\u56fd\u5e08\u5c06\u4ec5",
			"\u6709\u7684\u6d3b\u6c34\u5f15\u5230\u7687\u5bab\u9644\u8fd1\uff0c",
			"\u767e\u59d3\u4eec\u5728\u751f\u6b7b\u8fb9\u7f18\u6323\u624e\uff0c",
			"\u90fd\u5728\u7948\u6c42\u5931\u8e2a\u7684\u738b\u5b50\u65e9\u65e5",
			"\u56de\u5230\u738b\u5bab\uff0c\u5e26\u9886\u4e9a\u7279\u5170\u8482",
			"\u65af\u7684\u5b50\u6c11\u8d70\u5411\u5e78\u798f\u3002", "",
			"\u4e3b\u89d2\u5170\u4fee\u65af\u7acb\u5fd7\u6210\u4e3a\u4e00\u540d",
			"\u5b88\u62a4\u4e9a\u7279\u5170\u8482\u65af\u7684\u9a91\u58eb\uff0c",
			"\u8ddf\u968f\u5f52\u9690\u4e86\u7684\u524d\u8bfa\u65af\u56fd\u5927",
			"\u796d\u53f8\u6c34\u957f\u8001\u5728\u5149\u4e4b\u6751\u5b66\u4e60",
			"\u672c\u9886\u3002\u5170\u4fee\u65af\u5076\u9047\u5230\u4e86\u9690",
			"\u59d3\u57cb\u540d\u7684\u738b\u5b50\u5e1d\u745f\uff0c\u4e3a\u4e86",
			"\u62ef\u6551\u4e8c\u4eba\u90fd\u7231\u7740\u7684\u5c11\u5973\u796d",
			"\u53f8\u9732\u53ef\uff0c\u4e8c\u4eba\u5728\u6c34\u957f\u8001\u5e2e",
			"\u52a9\u4e0b\uff0c\u8d70\u51fa\u4e86\u5149\u4e4b\u6751\u7684\u7ed3",
			"\u754c\uff0c\u5f00\u59cb\u4e86\u6f2b\u957f\u7684\u5386\u9669\u5f81\u7a0b\u3002" };
	/**
	 * Scroll position in px for drawIntroPage; the menus that open a page set it to 0.
	 */
	short introScroll = 0;
	byte spare = 0;
	/**
	 * Story lines for the first hero page of drawHeroesPage; the next two arrays serve pages 1 and
	 * 2.
	 */
	private static final String storyTextA[] = { "\u5149\u4e4b\u6751\u7684\u6751\u6c11\uff0c\u68a6\u60f3\u6210\u4e3a",
			"\u4e00\u4e2a\u5149\u8363\u7684\u9a91\u58eb\uff0c\u6c34\u957f\u8001",
			"\u7684\u5f1f\u5b50\uff0c\u5728\u8425\u6551\u9732\u53ef\u7684\u8fc7",
			"\u7a0b\u4e2d\uff0c\u5feb\u901f\u6210\u957f\u6210\u4e86\u4e00\u4e2a",
			"\u80fd\u4fdd\u62a4\u7231\u4eba\u7684\u52c7\u58eb\u3002\u540e\u6765",
			"\u6210\u4e3a\u5b88\u62a4\u4e9a\u7279\u5170\u8482\u65af\u7684\u9a91\uff0c",
			"\u58eb\u3002\u5e2e\u52a9\u597d\u53cb\u5e1d\u745f\u738b\u5b50\u56de",
			"\u5230\u5bab\u5ef7\u6536\u590d\u4e86\u88ab\u62a2\u5360\u7684\u653f",
			"\u6743\uff0c\u8ba9\u4e9a\u7279\u5170\u8482\u65af\u5927\u9646\u56de",
			"\u5230\u7684\u8bfa\u65af\u738b\u65cf\u7684\u7edf\u6cbb\uff0c\u4e5f",
			"\u5e73\u606f\u4e86\u5929\u795e\u7684\u5929\u7f5a\u3002" };
	private static final String storyTextB[] = { "\u65e9\u5e74\u88ab\u5978\u81e3", "\u9a71\u9010\u7684\u738b\u5b50",
			"\u4e9a\u7279\u5170\u8482\u65af", "\u771f\u6b63\u7684\u7edf\u6cbb", "\u8005\u3002\u4e3a\u4e86\u4fdd",
			"\u62a4\u7231\u4eba\uff0c\u4e5f", "\u4e3a\u4e86\u633d\u6551\u5929", "\u7f5a\u4e0b\u7684\u81e3\u6c11",
			"\u6bc5\u7136\u8d70\u5411\u4e86", "\u8270\u96be\u7684\u6062\u590d", "\u738b\u6743\u7684\u6597\u4e89",
			"\u4e2d\u53bb\u3002\u4e0e\u5170", "\u4fee\u65af\u867d\u7136\u662f", "\u60c5\u654c\uff0c\u5374\u60c5",
			"\u540c\u624b\u8db3\uff0c\u4e8c", "\u4eba\u82f1\u52c7\u7684\u6218", "\u6597\u7ecf\u5386\u88ab\u81e3",
			"\u6c11\u4eec\u4f20\u9882\uff0c", "\u5e1d\u745f\u6210\u4e3a\u53d7", "\u4eba\u656c\u4ef0\u7684\u5723",
			"\u7687\u3002" };
	private static final String storyTextC[] = { "\u9732\u53ef\u5728\u5e73\u51e1", "\u4e2d\u957f\u5927\u4e86\uff0c",
			"\u6210\u4e3a\u4e00\u4e2a\u5feb", "\u4e50\u7684\u5c11\u5973\u796d", "\u53f8\u3002\u5979\u7684\u4e0d",
			"\u5e73\u51e1\u7684\u751f\u6d3b", "\u88ab\u56fd\u5e08\u6253\u7834", "\u56fd\u5e08\u6d1e\u6089\u4e86",
			"\u5979\u795e\u79d8\u8eab\u4efd", "\u5728\u6c34\u957f\u8001\u7684", "\u795d\u798f\u4e0b\u957f\u5927",
			"\u7684\u9732\u53ef\uff0c\u662f", "\u5b88\u62a4\u4e9a\u7279\u5170", "\u8482\u65af\u7684\u5973\u795e" };
	private static final String helpText[] = { "\u3010\u666e\u901a\u653b\u51fb\u3011\uff1a\u5149\u5c5e\u6027\uff0c\u53ef",
			"\u4ee5\u6253\u5f00\u4e9a\u7279\u5170\u5927\u9646\u5149\u4e4b\u7403\uff0c",
			"\u5a01\u529b\u5c0f\uff0c\u901f\u5ea6\u5feb\u3002",
			"\u3010\u6c14\u65cb\u9556\u3011\uff1a\u6c14\u5c5e\u6027\uff0c\u53ef\u4ee5",
			"\u8fdc\u8ddd\u79bb\u7684\u63a8\u52a8\u7269\u4f53\u3002", "\u666e\u901a\u653b\u51fb\u98ce",
			"\u5c5e\u6027\uff0c\u53ef\u4ee5", "\u780d\u5012\u4e9a\u7279\u5170", "\u5927\u9646\u7684\u6811\u6728",
			"\u901f\u5ea6\u6162\u3002", "\u5149\u4e4b\u955c\u5149\u5c5e", "\u6027\uff0c\u53ef\u4ee5\u6253",
			"\u5f00\u8fdc\u8ddd\u79bb\u5149", "\u4e4b\u7403\u3002", "\u666e\u901a\u653b\u51fb\u6c34",
			"\u5c5e\u6027\uff0c\u5a01\u529b", "\u4e2d\u3002", "\u8840\u7075\u6280\u6c34\u5c5e",
			"\u6027\uff0c\u5168\u961f\u6210", "\u5458\u8865\u6ee1\u751f\u547d", "\u503c\u3002" };
	/**
	 * Scroll position for the hero pages; reset when the page changes.
	 */
	short textScroll = 0;
	/**
	 * Toggled by up and down on a hero page to switch between scrolling story and fixed skill
	 * notes.
	 */
	boolean showHelpText = false;
	/**
	 * Guide lines shown on five pages by drawGuidePage: rows 0-5, 6-13, 14-19, 20-22 and 23-25.
	 */
	private static final String guideText[] = { "\u3010\u89d2\u8272\u5934\u50cf\u3011",
			"\u6700\u524d\u9762\u7684\u662f\u5f53\u524d\u63a7\u5236\u7684",
			"\u89d2\u8272\u7070\u8272\u5934\u50cf\u8868\u793a\u4e0d\u5728",
			"\u961f\u4f0d\u4e2d\uff0c\u5355\u72ec\u884c\u52a8\u7684\u89d2",
			"\u8272\u95ee\u53f7\u5934\u50cf\u8868\u793a\u76ee\u524d\u8fd8",
			"\u6ca1\u6709\u6fc0\u6d3b\u7684\u89d2\u8272\u3002", "\u3010\u751f\u547d\u503c\u3011",
			"\u961f\u4f0d\u4e2d\u53ea\u8981\u6709\u4e00\u4eba\u751f\u547d",
			"\u503c\u4e3a\u96f6\u65f6\uff0c\u5219\u6e38\u620f\u5931\u8d25",
			"\u89d2\u8272\u53ef\u4ee5\u901a\u8fc7\u8349\u836f\u6765\u8865",
			"\u5145\u751f\u547d\u503c,\u9053\u5177\u6765\u89d2\u8272",
			"\u53ef\u4ee5\u83b7\u5f97\u7a00\u6709\u7684\u6c38\u4e45\u7684",
			"\u589e\u52a0\u751f\u547d\u503c.\u6bcf\u4f4d\u89d2\u8272", "\u751f\u547d\u503c\u4e0a\u9650\u4e3a6\u3002",
			"\u3010\u80fd\u91cf\u69fd\u3011", "\u89d2\u8272\u5fc5\u987b\u5728\u80fd\u91cf\u69fd\u6ee1\u65f6\uff0c",
			"\u624d\u80fd\u53d1\u52a8\u653b\u51fb\u548c\u6280\u80fd\u3002",
			"\u80fd\u91cf\u69fd\u4f1a\u81ea\u52a8\u589e\u957f\u3002\u89d2",
			"\u8272\u6280\u80fd\u4e0d\u4e00\u6837\u65f6\uff0c\u80fd\u91cf",
			"\u69fd\u589e\u957f\u901f\u5ea6\u4e5f\u4e0d\u4e00\u6837\u3002", "\u3010\u6280\u80fd\u3011",
			"\u4e2d\u95f4\u662f\u89d2\u8272\u6fc0\u6d3b\u7684\u6280\u80fd",
			"\u4e24\u8fb9\u662f\u53ef\u4ee5\u5207\u6362\u7684\u6280\u80fd", "\u3010\u7279\u6b8a\u63d0\u793a\u3011",
			"\u6309\u4e0bOK\u62165\u53f7\u952e\u65f6\uff0c\u5c06", "\u51fa\u73b0\u7279\u6b8a\u7684\u4e8b\u4ef6" };
	/**
	 * Control help lines drawn 17 px apart from y 58 by drawControlsPage.
	 */
	private static final String controlsText[] = { "\u952e\u76d8\u952e2468", "\u6216\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3",
			"\u79fb\u52a8\u5f53\u524d\u89d2\u8272", "\u952e\u76d85\u53f7\u952e\u6216OK\u952e",
			"\u53d1\u52a8\u5f53\u524d\u6280\u80fd", "\u952e\u76d81\u53f7\u952e\u62163\u952e",
			"\u5207\u6362\u89d2\u8272\u6280\u80fd", "\u952e\u76d80\u53f7\u952e",
			"\u5207\u6362\u5df2\u6fc0\u6d3b\u7684\u89d2\u8272" };
	/**
	 * Ten lines scrolled up the screen by drawAboutPage, 20 px apart.
	 */
	private static final String aboutText[] = { "\u5173   \u4e8e", "\u6e38\u620f\u540d\u79f0:", "\u82f1\u96c4\u4f20\u8bf4-",
			"\u5149\u4e4b\u7ee7\u627f\u8005", "\u53d1\u884c\u5546:ExampleSoft", "\u5ba2\u670d\u7535\u8bdd:",
			"000-00000000", "10000000000", "\u5ba2\u670d\u90ae\u7bb1:", "service@publisher.example" };

	public static final String EMPTY_STRINGS[] = {};

	/**
	 * Clips of image 61 for the menu frame: rows 0 to 2 are the frame while it opens, row 3 an end
	 * cap and row 4 a 13-px middle piece that drawButton repeats.
	 */
	short buttonRects[][] = { { 48, 72, 5, 30 }, { 34, 66, 10, 45 }, { 32, 0, 23, 65 }, { 13, 0, 19, 112 },
			{ 0, 1, 13, 110 } };

	/**
	 * Key-list page count, computed by drawKeyList and read by keyPressed to stop the cursor at
	 * the last page.
	 */
	private int pageCount;
	/**
	 * Help menu flags for the closing animation: selectPending starts it, and exitRequested makes
	 * it leave the menu instead of opening the selected page.
	 */
	boolean selectPending = false;
	boolean exitRequested = false;
	/**
	 * Help menu animation step, run the same way as animStep.
	 */
	byte animStepB = 0;
	/**
	 * 0 plays music and 1 silences it; it indexes the on/off label pair in both sound screens.
	 * hideNotify forces it to 1.
	 */
	static int soundSetting = 0;
	/**
	 * True from the left soft key on the purchase screen until drawPurchaseMessage finishes the
	 * request; cancelling is refused meanwhile.
	 */
	boolean messageSending;
	/**
	 * True between keyPressed and keyReleased.
	 */
	static boolean keyHeld;
	/**
	 * Set by showNotify so the next gameplay frame switches straight to STATE_PAUSED.
	 */
	boolean resumePending = false;
	boolean unusedFlag;
	/**
	 * Store opened by openRecord and used by the following saveGame or loadGame, which close it.
	 */
	RecordStore recordStore;
	private Object lock;
	/**
	 * Whether a progress record exists; read from and written into record 0, and checked by the
	 * continue and save menus.
	 */
	boolean hasSave;
	/**
	 * Unlock id 0 to 10 of the offer on screen; picks the message text, the effect in applyUnlock
	 * and the return state in cancelUnlock.
	 */
	static int unlockIndex;
	/**
	 * One byte per unlock id, 1 once bought; the whole array is record 1's content.
	 */
	static byte unlockFlags[] = new byte[12];
	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_4 = 4;
	public static final int SLOT_5 = 5;
	public static final int SLOT_6 = 6;
	public static final int SLOT_7 = 7;
	public static final int SLOT_8 = 8;
	public static final int SLOT_9 = 9;
	public static final int SLOT_10 = 10;
	/**
	 * Shop state ids lie outside the -3 to 29 range used by the other states.
	 */
	protected static final byte STATE_UNLOCK_OFFER = 99;
	protected static final byte STATE_UNLOCK_SHOP = 98;
	/**
	 * Maps the five shop rows to unlock ids 6..10; drawUnlockShop and the shop keys index this
	 * with menuIndex 0..4.
	 */
	static int unlockIndexes[] = { 6, 7, 8, 9, 10 };
	/**
	 * Length of the current purchase message; lineCount below is the number of rows it needs. Both
	 * are set by drawPurchaseMessage.
	 */
	int textLength;
	byte spareByte;
	int lineCount;
	/**
	 * Rows per purchase page and characters per row, from the width of one CJK character in the
	 * large font; a 16-px glyph would give 300 / 16 = 18 rows and 220 / 16 = 13 characters. Both
	 * initialisers run when the instance is built.
	 */
	int linesPerPage = 300 / textWidth("一");
	int charsPerRow = 220 / glyphWidth("一");

	/**
	 * Field initialisers above run before this body, so Sound, the wipe grid and the page metrics
	 * exist before GameCore is built.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		instance = this;
		game = new GameCore();
	}

	/**
	 * Each change restarts menuIndex at 0 and records the state left; calling it with the current
	 * state makes previousState equal currentState.
	 */
	public static void setState(byte state) {
		menuIndex = 0;
		previousState = currentState;
		currentState = state;
	}

	/**
	 * Queues both background layers and the sparkle. effectTimer falls from 20; at 10 a new
	 * sparkle spot is picked, and at 0 drawEffectFrame runs every frame for its six frames before
	 * re-arming the timer, so a sparkle starts about every 25 frames.
	 */
	private void scrollBackground() {
		scrollTiles();
		scrollOverlay();
		if (effectTimer == 10) {
			spriteX = game.randomInt(130);
			spriteY = game.randomInt(139);
		}
		if (effectTimer == 0) {
			drawEffectFrame(spriteX + 23, spriteY + 23);
		}
		if (effectTimer > 0) {
			effectTimer--;
		}
	}

	/**
	 * Queues the title picture: backdrop 74 on layer 15, hero figures 75, 76 and 77 on layers 50,
	 * 40 and 30, and images 78, 121 and 120 on 60. Image 121's x is (240 - w) / 2 + w - w / 2 for
	 * image 78's width w, which is 120 for even w (w = 100 gives 70 + 100 - 50).
	 */
	public void drawTitle() {
		scrollBackground();
		RenderQueue.addImageRegion(75, 36, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		RenderQueue.addImageRegion(76, 96, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 40);
		RenderQueue.addImageRegion(77, 152, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 30);
		RenderQueue.addImage(121, (SCREEN_WIDTH - RenderQueue.getImage(78).getWidth()) / 2
				+ RenderQueue.getImage(78).getWidth() - RenderQueue.getImage(78).getWidth() / 2, 239,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		RenderQueue.addImage(78, (SCREEN_WIDTH - RenderQueue.getImage(78).getWidth()) / 2, 208,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		RenderQueue.addImage(120, (SCREEN_WIDTH - RenderQueue.getImage(120).getWidth()) / 2, 247,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		RenderQueue.addImage(74, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 15);
	}

	/**
	 * Shows the leaving text and counts frames in menuIndex; on the 11th frame after
	 * setState(STATE_EXIT) it calls GameMIDlet.exitApp.
	 */
	private void drawExitMessage(Graphics g) {
		g.setFont(smallFont);
		String msg[] = { "正在退出游戏" };
		for (int i = 0; i < msg.length; i++) {
			RenderQueue.addText((byte) 4, msg[i], 120, 60 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		}
		menuIndex++;
		if (menuIndex > 10) {
			GameMIDlet.exitApp();
		}
	}

	/**
	 * menuIndex 0 to 6 selects which label clip shows, and keyPressed wraps it inside that range.
	 */
	private void drawMainMenu(Graphics g) {
		GameMap.setView(0, 0);
		fillScreen(g, 0);
		drawTitle();
		drawBlinkPrompt();
		drawWalker(150, 316, 1, 101);
		g.setFont(baseFont);
		RenderQueue.addClip(60, 94, 316, buttonFrames[menuIndex], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
	}

	/**
	 * introTimer steps 0 to 21 and the prompt is drawn only on 0 to 3, at x 131, 116, 103 and 80,
	 * so it sweeps left for four frames and then hides for 18.
	 */
	private void drawBlinkPrompt() {
		int promptX[] = { 131, 116, 103, 80 };
		if (introTimer <= 3) {
			RenderQueue.addImage(58, promptX[introTimer], 315, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 101);
		}
		introTimer = (byte) (introTimer > 20 ? 0 : introTimer + 1);
	}

	/**
	 * walkFrame cycles 0 to 9; on 0, 3, 6 and 9 the figure sits at x and on the other frames 1 px
	 * right, giving a small shuffle. Transform 1 on the second copy is the mirror passed to
	 * RenderQueue.
	 */
	private void drawWalker(int x, int y, int flipMode, int layer) {
		// a second, mirrored walker is drawn to the left
		if (flipMode == 1) {
			RenderQueue.addImage(117, walkFrame % 3 == 0 ? x - 71 : x - 72, y, Graphics.BOTTOM | Graphics.LEFT,
					(byte) 1, layer);
		}
		RenderQueue.addImage(117, walkFrame % 3 == 0 ? x : x + 1, y, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
		walkFrame = (byte) (walkFrame > 8 ? 0 : walkFrame + 1);
	}

	/**
	 * In-game sound overlay on layer 9000 and above: a full frame, the sound heading clip, then
	 * the label and the on/off word picked by soundSetting.
	 */
	private void drawSoundOptions(Graphics g, int menuX, int menuY) {
		g.setFont(smallFont);
		drawButton(menuX - 51, menuY + 56, 4, 9000);
		RenderQueue.addClip(60, menuX - 26, menuY - 28, buttonFrames[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
				9000 + 100);
		String labels[] = { "声音" };
		String states[] = { "开", "关" };
		for (int index = 0; index < labels.length; index++) {
			RenderQueue.addText((byte) 4, labels[index], menuX - 30, menuY + 10 + 30 * index,
					Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 9000 + 100);
			RenderQueue.addText((byte) 4, states[soundSetting], menuX + 10, menuY + 10 + 30 * index,
					Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 9000 + 100);
		}
	}

	/**
	 * Pages of four key strings: pageCount = (14 - 1) / 4 + 1 = 4, and an out-of-range menuIndex
	 * is wrapped, so -1 becomes (-1 + 4) % 4 = 3. The left arrow shows except on the first page
	 * and the right arrow except on the last.
	 */
	private void drawKeyList(Graphics g, int menuX, int menuY) {
		g.setFont(smallFont);
		int itemsPerPage = 4;
		pageCount = (menuLabels.length - 1) / itemsPerPage + 1;
		if (menuIndex >= pageCount || menuIndex < 0) {
			menuIndex = (menuIndex + pageCount) % pageCount;
		}
		drawButton(menuX - 51, menuY + 56, 4, 9000);
		int startIndex = menuIndex * itemsPerPage;
		RenderQueue.addClip(60, menuX - 26, menuY - 28, buttonFrames[2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
				9000 + 100);
		for (int i = 0; i < itemsPerPage && startIndex + i < menuLabels.length; i++) {
			RenderQueue.addText((byte) 4, menuLabels[startIndex + i], menuX, menuY - 26 + i * 16,
					Graphics.TOP | Graphics.HCENTER, 0xffffff, 9000 + 100);
		}
		if (menuIndex != 0) {
			RenderQueue.addText((byte) 4, "<<", menuX - 1, menuY + 40, Graphics.TOP | Graphics.RIGHT,
					blinkOn ? 0xffffff : 0xff0000, 9000 + 100);
		}
		if (menuIndex != pageCount - 1) {
			RenderQueue.addText((byte) 4, ">>", menuX + 1, menuY + 40, Graphics.TOP | Graphics.LEFT,
					blinkOn ? 0xffffff : 0xff0000, 9000 + 100);
		}
		blinkOn = !blinkOn;
	}

	/**
	 * animStep 0..4 plays the opening frames; then the four items and the walker cursor show, and
	 * animStep cycles 6..10 so it never drops below 5. Choosing sets selectPendingGameMenu and
	 * restarts animStep, which plays the frames backwards (4 - animStep) before acting on
	 * menuIndex.
	 */
	private void drawGameMenu(Graphics g, int menuX, int menuY) {
		// Frame offsets per opening step; drawButton sizes the frame by the same step, so step 4
		// is the full five-piece frame at (menuX + 69, menuY + 216).
		byte offsets[][] = { { -2, -5, -11, -25, -51 }, { 15, 23, 33, 56, 56 } };
		// Opening: steps 0 to 4 grow the frame, then the menu stays drawn while animStep cycles.
		if (!selectPendingGameMenu) {
			if (animStep < 5) {
				drawButton(menuX + 120 + offsets[0][animStep], menuY + 160 + offsets[1][animStep], animStep, 9000);
			} else {
				drawButton(menuX + 120 + offsets[0][4], menuY + 160 + offsets[1][4], 4, 9000);
				RenderQueue.addClip(60, menuX + 120 - 21, menuY + 135, buttonFrames[11], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 9000 + 100);
				RenderQueue.addClip(60, menuX + 120 - 21, menuY + 155, buttonFrames[2], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 9000 + 100);
				RenderQueue.addClip(60, menuX + 120 - 21, menuY + 175, buttonFrames[3], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 9000 + 100);
				RenderQueue.addClip(60, menuX + 120 - 21, menuY + 195, buttonFrames[12], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 9000 + 100);
				// The walker is the cursor, 20 px per row, matching the item clips at y 135, 155,
				// 175 and 195.
				drawWalker(menuX + 120 - 34, menuY + 135 + menuIndex * 20, 0, 9000 + 100);
			}
		} else {
			// Closing reuses the opening table backwards: animStep 0 to 4 draws steps 4 to 0.
			if (animStep < 5) {
				drawButton(menuX + 120 + offsets[0][4 - animStep], menuY + 160 + offsets[1][4 - animStep], 4 - animStep,
						9000);
			} else {
				// Reached on the sixth frame after a choice; clearing the flag here makes the
				// chosen action run only once.
				animStep = 0;
				selectPendingGameMenu = false;
				switch (menuIndex) {
				case 0:
					introScroll = 0;
					setState(STATE_GAMEPLAY);
					break;
				case 1:
					introScroll = 0;
					setState(STATE_KEY_LIST);
					returnAfterSelect = true;
					break;
				case 2:
					introScroll = 0;
					returnAfterSelect = true;
					setState(STATE_GAME_SOUND);
					break;
				case 3:
					introScroll = 0;
					setState(STATE_RETURN_NOTICE);
					break;
				default:
					break;
				}
			}
		}
		// Counts 0 to 10 and then 6 to 10 again, so the 0 to 4 steps only replay after a key sets
		// animStep to 0.
		animStep = (byte) (animStep >= 10 ? 6 : animStep + 1);
	}

	/**
	 * Draws at once on g, unlike queued items, which paint renders afterwards; a fill therefore
	 * lies under everything queued in the same frame, whatever its place in the code.
	 */
	public void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Called on every paint while in STATE_ENDING, with the view reset to the origin first.
	 */
	private void startEnding() {
		GameMap.setView(0, 0);
		game.start(223, 2, 7);
	}

	/**
	 * 4x4 tiles of 128 px cover the 240x320 screen at any offset from -128 to 0. The offsets wrap
	 * after exactly one tile, so the pattern repeats without a seam.
	 */
	private void scrollTiles() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				RenderQueue.addImage(98, bgTileX + 128 * col, bgTileY + 128 * row, Graphics.TOP | Graphics.LEFT,
						(byte) 0, 10);
			}
		}
		// Wrap before stepping: x runs 0 to -128 and y -128 to 0, one pixel per frame each, a
		// diagonal scroll.
		if (bgTileX <= -128) {
			bgTileX = 0;
		}
		if (bgTileY >= 0) {
			bgTileY = -128;
		}
		bgTileX--;
		bgTileY++;
	}

	private void scrollOverlay() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				RenderQueue.addImage(97, bgOverlayX + 128 * col, bgOverlayY + 128 * row, Graphics.TOP | Graphics.LEFT,
						(byte) 0, 11);
			}
		}
		// Stepping 3 px, x reaches -129 before it is put back to 0, and y reaches 1 before it
		// returns to -128.
		if (bgOverlayX <= -128) {
			bgOverlayX = 0;
		}
		if (bgOverlayY >= 0) {
			bgOverlayY = -128;
		}
		bgOverlayX -= 3;
		bgOverlayY += 3;
	}

	// table lookups scaled by 1000, in 10 degree steps
	public int sine(int degrees) {
		// From 0 to 180 the table index comes from the distance to 90, otherwise from the distance
		// to 270 with the sign flipped: 30 gives |90 - 30| / 10 = 6, index 3, 500; 210 gives |270
		// - 210| / 10 = 6, index 3, -500. Java's % keeps a negative sign, so the angle must be
		// non-negative.
		if (180 - degrees % 360 >= 0) {
			return sineTable[9 - Math.abs(90 - degrees % 360) / 10];
		}
		return sineTable[9 - Math.abs(270 - degrees % 360) / 10] * -1;
	}

	public int cosine(int degrees) {
		// Split by quadrant, negative between 90 and 270: 120 gives (120 - 90) / 10 = 3, so -500;
		// 240 gives 240 % 90 = 60, index 9 - 6 = 3, so -500; 60 gives 9 - 6 = 3, so 500; 300 gives
		// 300 % 90 = 30, index 3, so 500.
		if (90 - degrees % 360 < 0 && (degrees % 360) - 270 < 0) {
			if (180 - degrees % 360 >= 0) {
				return sineTable[(degrees % 360 - 90) / 10] * -1;
			}
			return sineTable[9 - degrees % 360 % 90 / 10] * -1;
		}
		if (90 - degrees % 360 >= 0) {
			return sineTable[9 - degrees % 360 / 10];
		}
		return sineTable[degrees % 360 % 90 / 10];
	}

	/**
	 * frameSequence plays clips 0, 1, 2, 2, 1, 0 while the position drifts up to 26 px left and 26
	 * px down; row 0 of offsets holds x offsets, row 1 y offsets.
	 */
	private void drawEffectFrame(int x, int y) {
		byte effectOffsets[][] = { { 0, 18, 5, 5 }, { 0, 0, 16, 16 }, { 16, 0, 23, 23 } };
		byte frameSequence[] = { 0, 1, 2, 2, 1, 0 };
		byte offsets[][] = { { 0, -11, -18, -20, -25, -26 }, { 0, 11, 18, 20, 25, 26 } };
		RenderQueue.addClip(100, x + offsets[0][effectFrame], y + offsets[1][effectFrame],
				effectOffsets[frameSequence[effectFrame]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 12);
		// Advances once per call; after the sixth frame it rewinds and re-arms effectTimer at 20,
		// which stops scrollBackground calling here.
		effectFrame++;
		if (effectFrame >= frameSequence.length) {
			effectFrame = 0;
			effectTimer = 20;
			return;
		}
	}

	/**
	 * Three particles orbit (x, y) at radius particleScale, 120 degrees apart, turning 10 degrees
	 * a frame and each drawing clip frame % 2 of its own pair so they flicker. For angle 1290 (210
	 * mod 360) at radius 120, cosine is -866 and sine -500, so the offsets are -866 * 120 / 1000 =
	 * -103 and -60.
	 */
	private void drawParticles(int x, int y, int frame) {
		byte particleOffsets[][] = { { 0, 0, 12, 12 }, { 0, 12, 12, 12 }, { 12, 0, 12, 12 }, { 12, 12, 12, 12 },
				{ 24, 0, 12, 12 }, { 24, 12, 12, 12 } };
		offsetX[0] = cosine(particleAngles[0]) * particleScale / 1000;
		offsetY[0] = sine(particleAngles[0]) * particleScale / 1000;
		offsetX[1] = cosine(particleAngles[1]) * particleScale / 1000;
		offsetY[1] = sine(particleAngles[1]) * particleScale / 1000;
		offsetX[2] = cosine(particleAngles[2]) * particleScale / 1000;
		offsetY[2] = sine(particleAngles[2]) * particleScale / 1000;
		RenderQueue.addClip(99, x + offsetX[0], y + offsetY[0], particleOffsets[frame % 2],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		RenderQueue.addClip(99, x + offsetX[1], y + offsetY[1], particleOffsets[frame % 2 + 2],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 40);
		RenderQueue.addClip(99, x + offsetX[2], y + offsetY[2], particleOffsets[frame % 2 + 4],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 30);
		for (int i = 0; i < particleAngles.length; i++) {
			particleAngles[i] -= 10;
		}
		// The first shrink happens once: after 60 frames of -2 the radius hits 0, jumps to 8 with
		// the starting angles, and particleFading stops further shrinking.
		if (!particleFading) {
			particleScale -= 2;
			if (particleScale <= 0) {
				particleScale = 8;
				particleAngles = new int[] { 1290, 1410, 1170 };
				particleFading = true;
			}
		}
		// At frame 80 the particles collapse onto the centre and restart their angles; from frame
		// 81 the radius grows 4 px per frame.
		if (frame == 80) {
			particleScale = 0;
			particleAngles = new int[] { 1290, 1410, 1170 };
		}
		if (frame > 80) {
			particleScale += 4;
		}
		if (frame >= 110) {
			return;
		}
	}

	/**
	 * Scripted opening, one step per frame in menuIndex until 80, then the main menu. Images 83
	 * (frames 0-12), 86 (14-27) and 87 (30-43) each play a similar sequence: the first column
	 * appears, the second slides in at x 123, 48 and 0, both hold, then they part vertically. From
	 * frame 45 the hero figures and logos of drawTitle appear one by one.
	 */
	private void drawIntroScene() {
		RenderQueue.addImage(74, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);

		if (menuIndex < 3) {
			RenderQueue.addImageRegion(83, 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}
		if (menuIndex == 1 || menuIndex == 2 || menuIndex == 3) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the same as the other calls.
			RenderQueue.addImageRegion(83, menuIndex == 1 ? 123 : menuIndex == 2 ? 48 : 0, 0, 75, 0, 75, 220, 20,
					(byte) 0, 1);
		}
		if (menuIndex > 3 && menuIndex < 9) {
			RenderQueue.addImageRegion(83, 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			RenderQueue.addImageRegion(83, 0, 0, 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}
		if (menuIndex > 8 && menuIndex < 13) {
			// Frames 9 to 12 move the two parts 70, 140, 210 and 280 px apart, one up and one
			// down.
			RenderQueue.addImageRegion(83, 0, -70 * (menuIndex - 8), 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
			RenderQueue.addImageRegion(83, 0, 70 * (menuIndex - 8), 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
		}

		if (menuIndex > 13 && menuIndex < 23) {
			RenderQueue.addImageRegion(86, menuIndex == 14 ? -35 : 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
		}

		if (menuIndex == 17 || menuIndex == 18 || menuIndex == 19) {
			RenderQueue.addImageRegion(86, menuIndex == 17 ? 123 : menuIndex == 18 ? 48 : -2, 0, 75, 0, 75, 220, 20,
					(byte) 0, 1);
		}

		if (menuIndex > 19 && menuIndex < 24) {
			RenderQueue.addImageRegion(86, 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			RenderQueue.addImageRegion(86, -2, 0, 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}

		if (menuIndex > 23 && menuIndex < 28) {
			RenderQueue.addImageRegion(86, 0, -70 * (menuIndex - 23), 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
			RenderQueue.addImageRegion(86, 0, 70 * (menuIndex - 23), 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
		}

		if (menuIndex > 29 && menuIndex < 39) {
			RenderQueue.addImageRegion(87, menuIndex == 30 ? -35 : 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
		}

		if (menuIndex == 33 || menuIndex == 34 || menuIndex == 35) {
			RenderQueue.addImageRegion(87, menuIndex == 33 ? 123 : menuIndex == 34 ? 48 : 0, 0, 75, 0, 75, 220, 20,
					(byte) 0, 1);
		}

		if (menuIndex > 35 && menuIndex < 40) {
			RenderQueue.addImageRegion(87, 0, 0, 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			RenderQueue.addImageRegion(87, 0, 0, 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}

		if (menuIndex > 39 && menuIndex < 44) {
			RenderQueue.addImageRegion(87, 0, -70 * (menuIndex - 39), 0, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
			RenderQueue.addImageRegion(87, 0, 70 * (menuIndex - 39), 75, 0, 75, 220, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 1);
		}

		// Each hero figure shows its first cell for one frame (45, 47, 49), then its second cell,
		// as on the title screen.
		if (menuIndex == 45) {
			RenderQueue.addImageRegion(75, 36, 158, 0, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		}
		if (menuIndex > 45) {
			RenderQueue.addImageRegion(75, 36, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		}

		if (menuIndex == 47) {
			RenderQueue.addImageRegion(76, 96, 158, 0, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 40);
		}
		if (menuIndex > 47) {
			RenderQueue.addImageRegion(76, 96, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 40);
		}

		if (menuIndex == 49) {
			RenderQueue.addImageRegion(77, 152, 158, 0, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 30);
		}
		if (menuIndex > 49) {
			RenderQueue.addImageRegion(77, 152, 158, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 30);
		}

		if (menuIndex > 51) {
			RenderQueue.addImage(121, (SCREEN_WIDTH - RenderQueue.getImage(78).getWidth()) / 2
					+ RenderQueue.getImage(78).getWidth() - RenderQueue.getImage(78).getWidth() / 2, 239,
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		}
		if (menuIndex > 53) {
			RenderQueue.addImage(78, (SCREEN_WIDTH - RenderQueue.getImage(78).getWidth()) / 2, 208,
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		}
		if (menuIndex > 55) {
			RenderQueue.addImage(120, (SCREEN_WIDTH - RenderQueue.getImage(120).getWidth()) / 2, 247,
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 60);
		}
		// After frame 80 the main menu takes over; setState zeroes menuIndex as well.
		menuIndex++;
		if (menuIndex > 80) {
			menuIndex = 0;
			setState(STATE_MENU);
		}
	}

	/**
	 * menuIndex counts calls: calls 1 to 7 paint the background and image, and from the eighth on
	 * it sends KEY_NUM0 to keyPressed, which moves to the next splash state (resetting the count)
	 * or, in STATE_LOADING, to the title.
	 */
	private void drawSplash(Graphics g, int state) {
		Image splashImage = null;
		int bgColor = 0;
		switch (state) {
		case STATE_SPLASH_A:
			splashImage = RenderQueue.getImage(119);
			bgColor = 0xffffff;
			break;

		case STATE_SPLASH_B:
			splashImage = RenderQueue.getImage(118);
			bgColor = 0xffffff;
			break;
		case STATE_SPLASH_C:
			splashImage = RenderQueue.getImage(118);
			// The first scene is sceneId 11, the first entry of placeNames.
			game.sceneId = 11;
			game.fromSceneId = 11;
			bgColor = 0xffffff;
			break;

		case STATE_LOADING:
			// Loading is spread over frames: on the second call the strings load, the splash
			// images are freed and the title images fetched; on the third, both records.
			// keyPressed in this state waits for that by requiring menuIndex past 2.
			if (menuIndex == 1) {
				loadStrings("content.dat");
				RenderQueue.freeImage(118);
				RenderQueue.freeImage(119);
				RenderQueue.getImage(74);
				RenderQueue.getImage(75);
				RenderQueue.getImage(76);
				RenderQueue.getImage(77);
				RenderQueue.getImage(83);
				RenderQueue.getImage(86);
				RenderQueue.getImage(87);
				RenderQueue.getImage(99);
				RenderQueue.getImage(97);
				RenderQueue.getImage(98);
				RenderQueue.getImage(100);
				RenderQueue.getImage(78);
			}
			if (menuIndex == 2) {
				loadGame(0);
				loadGame(1);
			}
			splashImage = null;
			bgColor = 0x000000;
			break;
		default:
			break;
		}
		menuIndex++;
		if (menuIndex < 8) {
			fillScreen(g, bgColor);
			if (splashImage != null) {
				g.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else {
			keyPressed(KEY_NUM0);
		}
	}

	/**
	 * Runs one frame: the state's handler draws straight to g or queues items, and flushDrawQueue
	 * then renders the queue on top. States without a case draw only the queue.
	 */
	@Override
	protected void paint(Graphics g) {
		switch (currentState) {
		case STATE_SPLASH_A:
			drawSplash(g, STATE_SPLASH_A);
			break;
		case STATE_SPLASH_B:
			drawSplash(g, STATE_SPLASH_B);
			break;
		case STATE_SPLASH_C:
			drawSplash(g, STATE_SPLASH_C);
			break;
		case STATE_TITLE:
			fillScreen(g, 0x000000);
			RenderQueue.addImage(3, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9000);
			drawIntroScene();
			break;
		case STATE_LOAD_MAP:
			fillScreen(g, 0x000000);
			drawMapLoad(g);
			break;

		case STATE_MENU:
			fillScreen(g, 0x000000);
			drawMainMenu(g);
			break;

		case STATE_GAME_MENU:
			game.draw(g);
			drawGameMenu(g, GameMap.viewX, GameMap.viewY);
			break;

		case STATE_OPTIONS:
			g.translate(-GameMap.viewX, -GameMap.viewY);
			fillScreen(g, 0x000000);
			drawOptionsPage(g);
			break;

		case STATE_HELP:
			g.translate(0, 0);
			fillScreen(g, 0x000000);
			drawHelpMenu(g);
			break;

		case STATE_ABOUT:
			fillScreen(g, 0x000000);
			drawAboutPage(g, GameMap.viewX, GameMap.viewY);
			break;

		case STATE_GAMEPLAY:
			// update runs before draw, so each painted frame shows the state just computed.
			game.update();
			game.draw(g);
			frameCount++;
			// Set by showNotify: play resumes for one frame and then switches to the pause screen
			// directly, without setState, keeping menuIndex and previousState.
			if (resumePending) {
				currentState = STATE_PAUSED;
			}
			break;
		case STATE_SAVE:
			fillScreen(g, 0x000000);
			drawSaveMenu(g);
			break;
		case STATE_PAUSED:
			g.setColor(0xffffff);
			g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
			// The pause screen holds until the right soft key; clearing the flag here stops the
			// next gameplay frame from pausing again.
			resumePending = false;
			break;

		case STATE_DIALOG:
			// In story mode the dialog draws alone; otherwise the map keeps animating behind it.
			if (!GameCore.storyMode) {
				game.draw(g);
				game.map.tick();
				game.map.animate();
			}
			// The box is anchored to the bottom edge of the current view, with 4 opening frames.
			drawDialogBox(g, GameMap.viewX, GameMap.viewY + SCREEN_HEIGHT, 4);
			break;

		case STATE_SCENE_OPEN:
			game.draw(g);
			game.updateScene();
			game.updateEffects();
			drawSceneOpen(g);
			break;
		case STATE_SCENE_CLOSE:
			drawSceneClose(g);
			break;
		case STATE_PLACE_NAME:
			updateStageEvents(g);
			game.draw(g);
			break;
		case STATE_ENDING:
			fillScreen(g, 0x000000);
			startEnding();
			break;
		case STATE_EXIT:
			fillScreen(g, 0x000000);
			drawExitMessage(g);
			break;
		case STATE_LOADING:
			drawSplash(g, STATE_LOADING);
			g.setColor(0xff0000);
			g.setFont(smallFont);
			g.drawString("加载中......", 120, 160, Graphics.TOP | Graphics.HCENTER);
			break;
		case STATE_RETURN_NOTICE:
			fillScreen(g, 0x000000);
			drawReturnNotice(g);
			break;
		case STATE_INTRO_PAGE:
			drawIntroPage(g);
			break;
		case STATE_HEROES_PAGE:
			drawHeroesPage(g);
			break;
		case STATE_GUIDE_PAGE:
			drawGuidePage(g);
			break;
		case STATE_CONTROLS_PAGE:
			drawControlsPage(g);
			break;
		case STATE_KEY_LIST:
			game.draw(g);
			drawKeyList(g, GameMap.viewX + 120, GameMap.viewY + 160);
			break;
		case STATE_NEW_GAME:
			fillScreen(g, 0x000000);
			drawLoadBar(g);
			break;
		case STATE_GAME_SOUND:
			game.draw(g);
			drawSoundOptions(g, GameMap.viewX + 120, GameMap.viewY + 160);
			break;
		case STATE_UNLOCK_SHOP:
			fillScreen(g, 0x000000);
			g.translate(-GameMap.viewX, -GameMap.viewY);
			drawUnlockShop(GameMap.viewX, GameMap.viewY);
			break;
		case STATE_UNLOCK_OFFER:
			fillScreen(g, 0x000000);
			g.translate(-GameMap.viewX, -GameMap.viewY);
			drawPurchaseMessage(GameMap.viewX, GameMap.viewY);
			break;
		default:
			break;
		}
		// Renders everything queued this frame and empties the queue.
		flushDrawQueue(g);
	}

	/**
	 * Plays the place banner; when its 14 frames end, this queues the scene's event if that
	 * scene's flags allow it and returns to play.
	 */
	private void updateStageEvents(Graphics g) {
		if (drawPlaceName(g)) {
			switch (game.sceneId) {
			case 11:
				if (GameCore.eventFlags[0][1] != 1) {
					game.eventId = 0;
					game.eventPending = true;
				}
				break;
			case 12:
				if (GameCore.eventFlags[10][0] == 1) {
					if (GameCore.eventFlags[10][1] != 1) {
						game.eventId = 17;
						game.eventPending = true;
					}
				}
				break;
			// When both checks hold, event 5 wins because it is assigned last; setting flag [1][0]
			// makes it fire only on the first visit.
			case 14:
				if (game.fromSceneId == 16) {
					game.eventId = 2;
					game.eventPending = true;
				}
				if (GameCore.eventFlags[1][0] != 1) {
					game.eventId = 5;
					game.eventPending = true;
					GameCore.eventFlags[1][0] = 1;
				}
				break;
			case 19:
				if (GameCore.eventFlags[6][0] != 1) {
					game.eventId = 10;
					game.eventPending = true;
					GameCore.eventFlags[6][0] = 1;
				}
				break;
			case 29:
				if (GameCore.eventFlags[28][1] == 1) {
					game.eventId = 24;
					game.eventPending = true;
				}
				break;
			default:
				break;
			}
			setState(STATE_GAMEPLAY);
		}
	}

	/**
	 * Save screen with three rows at y 115, 143 and 171 and the walker as cursor. Party pictures
	 * depend on partySize: 1 draws the leader alone, 2 and 3 draw heroes by slot.
	 */
	private void drawSaveMenu(Graphics g) {
		byte heroIcons[][] = { { 7, 27, 42, 31 }, { 0, 0, 32, 27 }, { 32, 0, 32, 24 } };
		GameMap.setView(0, 0);
		fillScreen(g, 0);

		g.setFont(baseFont);
		RenderQueue.addImage(45, 71, 75, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
		RenderQueue.addImage(45, 120, 75, Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 100);

		if (fadeStep > 0 && fadeStep < 5) {
			if (game.partySize == 1) {
				game.heroes[GameCore.leaderIndex].drawAt(68, 56, fadeStep);
			}
			if (game.partySize == 2) {
				game.heroes[1].drawAt(48, 45, fadeStep);
				game.heroes[0].drawAt(68, 56, fadeStep);
			}
			if (game.partySize == 3) {
				game.heroes[2].drawAt(88, 45, fadeStep);
				game.heroes[1].drawAt(48, 45, fadeStep);
				game.heroes[0].drawAt(68, 56, fadeStep);

			}
		}
		if (fadeStep >= 5) {
			if (game.partySize == 1) {
				RenderQueue.addClip(44, 61, 67, heroIcons[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
			}
			if (game.partySize == 2) {
				RenderQueue.addClip(44, 54, 62, heroIcons[1], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
				RenderQueue.addClip(44, 61, 67, heroIcons[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
			}
			if (game.partySize == 3) {
				RenderQueue.addClip(44, 92, 57, heroIcons[2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
				RenderQueue.addClip(44, 54, 62, heroIcons[1], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
				RenderQueue.addClip(44, 61, 67, heroIcons[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
			}
		}
		drawWalker(39, 115 + menuIndex * 28, 0, 9100);
		RenderQueue.addClip(60, 94, 115, buttonFrames[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		RenderQueue.addClip(60, 94, 143, buttonFrames[11], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		RenderQueue.addClip(60, 94, 171, buttonFrames[6], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		// Stops at 6, leaving the fixed icons on screen.
		fadeStep++;
		if (fadeStep >= 6) {
			fadeStep = 6;
		}
	}

	private void drawLoadBar(Graphics g) {
		// loadProgress counts to 5, so the bar is loadProgress*240/5 px wide (3 gives 144). Once
		// loadStep reports done, the map loads in STATE_LOAD_MAP.
		RenderQueue.addRect((byte) 1, GameMap.viewX, GameMap.viewY + 180, game.loadProgress * SCREEN_WIDTH / 5, 2, true,
				Graphics.BOTTOM | Graphics.LEFT, 0xff00, 9000);
		// When loadStep returns true, the map-load state follows and the bar counter is cleared
		// for its next use.
		if (game.loadStep()) {
			setState(STATE_LOAD_MAP);
			game.loadProgress = 0;
		}
	}

	/**
	 * Draws the same bar as drawLoadBar without advancing the load.
	 */
	private void drawProgressBar(Graphics g) {
		RenderQueue.addRect((byte) 1, GameMap.viewX, GameMap.viewY + 180, game.loadProgress * SCREEN_WIDTH / 5, 2, true,
				Graphics.BOTTOM | Graphics.LEFT, 0xff00, 9000);
	}

	/**
	 * Starting a run goes STATE_NEW_GAME (data), STATE_LOAD_MAP (map), STATE_SCENE_OPEN,
	 * STATE_PLACE_NAME (place banner), then STATE_GAMEPLAY. When the map is done, the view is clamped
	 * around the leader at (x+8, y-4).
	 */
	private void drawMapLoad(Graphics g) {
		if (game.loadMapStep()) {
			setState(STATE_SCENE_OPEN);
			GameMap.viewX = game.map.clampViewX(game.heroes[GameCore.leaderIndex].x + 8);
			GameMap.viewY = game.map.clampViewY(game.heroes[GameCore.leaderIndex].y - 4);
			game.mapLoadProgress = 0;
		} else {
			GameMap.setView(0, 0);
			// Until the map is ready the view is pinned at the origin and a red bar of
			// mapLoadProgress * 240 / 5 px is shown.
			RenderQueue.addRect((byte) 1, GameMap.viewX, GameMap.viewY + 180, game.mapLoadProgress * SCREEN_WIDTH / 5,
					2, true, Graphics.BOTTOM | Graphics.LEFT, 0xff0000, 9000);
		}
	}

	/**
	 * A 30-px strip across the middle of the view with the scene's name. positionsX slides the
	 * text in from 140 px right in three steps, holds it centred for eight frames and slides it
	 * out left, 14 frames in all; the 14th call resets creditsStep and returns true.
	 */
	public boolean drawPlaceName(Graphics g) {
		short positionsX[] = { 140, 90, 40, 0, 0, 0, 0, 0, 0, 0, 0, -40, -90, -140 };
		g.setFont(smallFont);
		RenderQueue.addRect((byte) 1, GameMap.viewX, GameMap.viewY + 160 - 15, SCREEN_WIDTH, 30, true,
				Graphics.TOP | Graphics.LEFT, 0x59512A, 5001);
		RenderQueue.addText((byte) 4, placeNames[game.sceneId - 11], GameMap.viewX + 120 + positionsX[creditsStep],
				GameMap.viewY + 160 - 10, Graphics.TOP | Graphics.HCENTER, 0xffffff, 5002);
		creditsStep++;
		if (creditsStep >= positionsX.length) {
			creditsStep = 0;
			return true;
		}
		return false;
	}

	/**
	 * Blinking marker: clip 0 for four frames, clip 1 for two, repeating every six calls.
	 */
	public void drawAnimatedSprite(Graphics g, int x, int y) {
		byte spriteOffsets[][] = { { 0, 0, 12, 13 }, { 13, 0, 12, 12 } };
		byte frameSequence[] = { 0, 0, 0, 0, 1, 1 };
		RenderQueue.addClip(73, x, y, spriteOffsets[frameSequence[animIndex]], Graphics.BOTTOM | Graphics.LEFT,
				(byte) 0, 9000);
		animIndex++;
		if (animIndex >= frameSequence.length) {
			animIndex = 0;
		}
	}

	// resource layout: a short count, then per string a short byte length and UTF-8 bytes
	public static void loadStrings(String resourcePath) {
		// Any class object serves for the resource lookup; the leading slash makes the path
		// absolute in the JAR.
		InputStream is = "".getClass().getResourceAsStream("/" + resourcePath);
		DataInputStream dis = new DataInputStream(is);
		// Cleared first: if the count can't be read the table stays null, and if a later string
		// fails the remaining entries stay null; the error is only printed.
		stringTable = null;
		try {
			short count = dis.readShort();
			stringTable = new String[count];
			for (int i = 0; i < count; i++) {
				// Each length is a signed short, read as the layout comment above states.
				int length = dis.readShort();
				byte[] bytes = new byte[length];
				dis.readFully(bytes);
				stringTable[i] = new String(bytes, "UTF-8");
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called every dialog frame: the ids in the first list show in yellow, 84, 144, 149 and 150 in
	 * red, and all others in white.
	 */
	public void updateTextColor() {
		if (textId == 17 || textId == 35 || textId == 61 || textId == 78 || textId == 77 || textId == 82
				|| textId == 86 || textId == 93 || textId == 96 || textId == 97 || textId == 98 || textId == 99
				|| textId == 101 || textId == 102 || textId == 116 || textId == 118 || textId == 119
				|| textId == 135 || textId == 141 || textId == 142 || textId == 143 || textId == 148
				|| textId == 151 || textId == 158 || textId == 164 || textId == 180 || textId == 184
				|| textId == 185 || textId == 195 || textId == 196 || textId == 206 || textId == 208
				|| textId == 216 || textId == 223 || textId == 224 || textId == 225) {
			textColor = 0xffea00;
		} else if (textId == 84 || textId == 144 || textId == 149 || textId == 150) {
			textColor = 0xff1717;
		} else {
			textColor = 0xffffff;
		}
	}

	/**
	 * Line L of a message covers characters L*10 to L*10+9, the box shows lines pageIndex and
	 * pageIndex+1, and charsShown reveals one character per frame, first line then second. A
	 * 35-character text has (35 + 10 - 1) / 10 = 4 lines; at pageIndex 0 after 15 frames the first
	 * line shows characters 0-9 and the second 10-14.
	 */
	private void drawDialogBox(Graphics g, int boxX, int boxY, int openFrames) {
		updateTextColor();
		if (!textFinished) {
			// Frames 0..3 play the bubble opening clips bubbleRects[0..3], the first of which is
			// empty. Text appears from frame openFrames on; menuIndex then cycles 5..11, so it
			// never falls back below openFrames while text is shown.
			if (menuIndex < openFrames) {
				RenderQueue.addShortClip(63, boxX + bubbleOffsets[menuIndex][0], boxY + bubbleOffsets[menuIndex][1],
						bubbleRects[menuIndex], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
				charsShown = 0;
			} else {
				// Capped at 20, so the reveal stops once both lines are full.
				charsShown = (byte) Math.min(charsShown + 1, charsPerLine * 2);
				int messageLength = stringTable[textId].length();

				if (portraitIndex != -1) {
					drawIcon(boxX + 14, boxY - 65, portraitIndex);
				}
				RenderQueue.addShortClip(63, boxX + bubbleOffsets[4][0], boxY + bubbleOffsets[4][1], bubbleRects[4],
						Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
				RenderQueue.addClip(64, boxX + 14, boxY - 51, nameFrames[speakerIndex], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 5000);

				g.setFont(smallFont);
				RenderQueue.addText((byte) 4, stringTable[textId].substring(
						Math.min(pageIndex * (charsPerLine), messageLength), Math.min(messageLength,
								pageIndex * (charsPerLine) + Math.min(charsShown, (charsPerLine)))),
						boxX + 14, boxY - 50, Graphics.TOP | Graphics.LEFT, textColor, 5000 + 1);

				// The second line is drawn only after the first is full and only if it exists:
				// pageIndex must be below the line count minus 1.
				if ((charsShown >= charsPerLine)
						&& (pageIndex < ((stringTable[textId].toCharArray().length + charsPerLine) - 1)
								/ charsPerLine - 1)) {
					RenderQueue.addText((byte) 4, stringTable[textId].substring(
							Math.min((pageIndex + 1) * (charsPerLine), messageLength), Math.min(messageLength,
									(pageIndex + 1) * (charsPerLine) + Math.min(
											charsShown - (charsPerLine), (charsPerLine)))),
							boxX + 14, boxY - 30, Graphics.TOP | Graphics.LEFT, textColor, 5000 + 1);
				}
				drawAnimatedSprite(g, boxX + SCREEN_WIDTH - 14, boxY - 1);
			}
		} else if (menuIndex < openFrames) {
			RenderQueue.addShortClip(63, boxX + bubbleOffsets[openFrames - menuIndex][0],
					boxY + bubbleOffsets[openFrames - menuIndex][1], bubbleRects[openFrames - menuIndex],
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
		} else {
			// Leaving a story-mode dialog returns to the main menu and clears story mode;
			// otherwise play resumes.
			if (GameCore.storyMode) {
				setState(STATE_MENU);
				GameCore.storyMode = false;
				returnAfterSelect = false;
			} else {
				setState(STATE_GAMEPLAY);
			}
			// Every textId takes the default branch: the dialog state is reset for the next one,
			// the dialog counter cleared unless an event is pending, and the speaking actor set to
			// state 2 (actor 6 with no pending event) or 7.
			switch (textId) {
			default:
				textFinished = false;
				pageIndex = 0;
				if (!game.eventPending) {
					game.dialogCounter = 0;
				}
				if (game.activeNpc == 6 && !game.eventPending) {
					game.map.setActorState(game.activeNpc, (byte) 2);
				} else {
					game.map.setActorState(game.activeNpc, (byte) 7);
				}
				break;
			}
		}
		menuIndex = menuIndex > 10 ? 5 : menuIndex + 1;
	}

	/**
	 * Ten portrait clips of image 50; iconIndex must be 0 to 9.
	 */
	public void drawIcon(int x, int y, int iconIndex) {

		short iconRects[][] = { { 0, 0, 29, 33 }, { 30, 0, 30, 33 }, { 61, 0, 25, 33 }, { 87, 0, 33, 33 },
				{ 122, 0, 33, 33 }, { 0, 34, 35, 36 }, { 38, 34, 28, 31 }, { 67, 34, 35, 34 }, { 102, 38, 31, 32 },
				{ 134, 35, 31, 35 } };
		RenderQueue.addShortClip(50, x, y, iconRects[iconIndex], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
	}

	/**
	 * Scene close wipe over an 8 by 11 grid of 30-px cells: each cell gets a black square centred
	 * in it with side min(2 * count, 30) for its row's count, so count 7 gives a 14-px square. A
	 * row only counts once the row above passes threshold 1, so rows start one frame apart and
	 * fill top to bottom.
	 */
	private void drawSceneClose(Graphics g) {
		// Cleared on every frame of the wipe.
		game.eventPending = false;
		g.translate(-GameMap.viewX, -GameMap.viewY);

		if (revealCounts[0] < revealLimit) {
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < cellCount; col++) {
					RenderQueue.addRect((byte) 1,
							GameMap.viewX + cellSize / 2 + col * cellSize
									- (revealCounts[row] > cellSize / 2 ? cellSize / 2 : revealCounts[row]),
							GameMap.viewY + cellSize / 2 + row * cellSize
									- (revealCounts[row] > cellSize / 2 ? cellSize / 2 : revealCounts[row]),
							revealCounts[row] * 2 > cellSize ? cellSize : revealCounts[row] * 2,
							revealCounts[row] * 2 > cellSize ? cellSize : revealCounts[row] * 2, true,
							Graphics.TOP | Graphics.LEFT, 0x000000, 500);
				}
			}
		} else {
			// At the end a dead leader leads back to the main menu: stats are stored, column 12 of
			// every hero's stats is copied from column 10 and each hero is healed; game.heroes is
			// indexed by heroStats row, so it must be at least as long. Otherwise the next state
			// is the ending in story mode or the next map load.
			if (game.heroes[GameCore.leaderIndex].hp <= 0) {
				setState(STATE_RETURN_NOTICE);
				game.storeHeroStats();
				for (int row = 0; row < GameCore.heroStats.length; row++) {
					GameCore.heroStats[row][12] = GameCore.heroStats[row][10];
					game.heroes[row].hp = game.heroes[row].maxHp;
				}
			} else {
				if (GameCore.storyMode) {
					setState(STATE_ENDING);
				} else {
					setState(STATE_LOAD_MAP);
				}
			}
			// Counters reset for the next wipe; the increment below still runs, so row 0 starts
			// the next wipe at 1.
			for (int row = 0; row < rowCount; row++) {
				revealCounts[row] = 0;
			}
		}

		// Row 0 always advances; each further row advances in the same pass once the row above
		// exceeds threshold, which gives the one-frame lag per row.
		revealCounts[0]++;
		for (int row = 0; row < revealCounts.length - 1; row++) {
			if (revealCounts[row] > threshold) {
				revealCounts[row + 1]++;
			}
		}
	}

	private void drawSceneOpen(Graphics g) {
		// Uses the last revealCounts slot, shared with drawSceneClose, as its frame counter
		// n. It draws four 500x500 shapes starting at 0, 90, 180 and 270 with a span of (10-n)*9,
		// shrinking from 90 at n=0 to 9 at n=9 (n=4 gives 54), then moves to STATE_PLACE_NAME.
		if (revealCounts[revealCounts.length - 1] < 10) {
			for (int i = 0; i < 4; i++) {
				RenderQueue.addShape((byte) 2, GameMap.viewX - 250 + 120, GameMap.viewY - 250 + 160, 500, 500, 90 * i,
						(10 - revealCounts[revealCounts.length - 1]) * 9, true, Graphics.TOP | Graphics.LEFT,
						0x000000, 9999);
			}
		} else {
			setState(STATE_PLACE_NAME);
			// Reset before the increment below, so the counter holds 1 when the next opening
			// begins.
			revealCounts[revealCounts.length - 1] = 0;
		}
		revealCounts[revealCounts.length - 1]++;
	}

	private void drawIntroPage(Graphics g) {
		scrollBackground();
		g.setFont(smallFont);
		RenderQueue.addClip(60, 94, 24, buttonFrames[7], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		for (int i = 0; i < introText.length; i++) {
			if (200 + i * 17 - introScroll > 30 && 200 + i * 17 - introScroll <= 185) {
				RenderQueue.addText((byte) 4, introText[i], 120, 200 + i * 17 - introScroll,
						Graphics.TOP | Graphics.HCENTER, 0xffffff, 50);
			}

		}
		// Queued text stays visible because it is rendered after this fill.
		fillScreen(g, 0x000000);
		introScroll++;
		if (introScroll >= introText.length * 17 + 200) {
			introScroll = 0;
		}
	}

	/**
	 * Three pages by menuIndex. Each either scrolls its text or, with showHelpText set, shows a
	 * fixed slice of helpText: 0..4, 5..12 or 13..19.
	 */
	private void drawHeroesPage(Graphics g) {
		scrollBackground();
		g.setFont(smallFont);
		RenderQueue.addClip(60, 62, 24, buttonFrames[8], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);

		switch (menuIndex) {
		case 0:
			// Page 0 draws the first hero figure and writes its name down a column at x 55.
			RenderQueue.addImageRegion(75, 1, 120, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addText((byte) 4, "兰", 55, 40, Graphics.TOP | Graphics.LEFT, 0xfff6, 50);
			RenderQueue.addText((byte) 4, "修", 55, 55, Graphics.TOP | Graphics.LEFT, 0xfff6, 50);
			RenderQueue.addText((byte) 4, "斯", 55, 70, Graphics.TOP | Graphics.LEFT, 0xfff6, 50);
			if (!showHelpText) {
				for (int i = 0; i < storyTextA.length; i++) {
					// Page 0's story lines scroll in a narrower window, y 126 to 185, below the
					// figure.
					if (200 + i * 17 - textScroll > 125 && 200 + i * 17 - textScroll <= 185) {
						RenderQueue.addText((byte) 4, storyTextA[i], 120, 200 + i * 17 - textScroll,
								Graphics.TOP | Graphics.HCENTER, 0xffffff, 50);
					}

				}
				textScroll++;
				if (textScroll >= storyTextA.length * 17 + 200) {
					textScroll = 0;
				}
			} else {
				for (int i = 0; i < 5; i++) {
					RenderQueue.addText((byte) 4, helpText[i], 5, 130 + i * 15, Graphics.TOP | Graphics.LEFT, 0xffffff,
							50);
				}
			}
			break;
		case 1:
			RenderQueue.addImageRegion(77, 111, 191, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addText((byte) 4, "\u5e1d  \u745f", 128, 20, Graphics.TOP | Graphics.LEFT, 0xfff6, 50);
			if (!showHelpText) {
				for (int i = 0; i < storyTextB.length; i++) {
					// Pages 1 and 2 start lines at y 180 and show them between y 41 and 175.
					if (180 + i * 17 - textScroll > 40 && 180 + i * 17 - textScroll <= 175) {
						RenderQueue.addText((byte) 4, storyTextB[i], 5, 180 + i * 17 - textScroll,
								Graphics.TOP | Graphics.LEFT, 0xffffff, 50);
					}

				}
				textScroll++;
				if (textScroll >= storyTextB.length * 15 + 180) {
					textScroll = 0;
				}
			} else {
				for (int i = 5; i < 13; i++) {
					RenderQueue.addText((byte) 4, helpText[i], 5, 33 + (i - 5) * 16, Graphics.TOP | Graphics.LEFT,
							0xffffff, 50);
				}
			}
			break;
		case 2:
			RenderQueue.addImageRegion(76, 111, 191, 48, 0, 48, 152, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addText((byte) 4, "露  可", 128, 20, Graphics.TOP | Graphics.LEFT, 0xfff6, 50);
			if (!showHelpText) {
				for (int i = 0; i < storyTextC.length; i++) {
					if (180 + i * 17 - textScroll > 40 && 180 + i * 17 - textScroll <= 175) {
						RenderQueue.addText((byte) 4, storyTextC[i], 5, 180 + i * 17 - textScroll,
								Graphics.TOP | Graphics.LEFT, 0xffffff, 50);
					}

				}
				textScroll++;
				if (textScroll >= storyTextC.length * 15 + 180) {
					textScroll = 0;
				}
			} else {
				for (int i = 13; i < 20; i++) {
					RenderQueue.addText((byte) 4, helpText[i], 5, 33 + (i - 13) * 16, Graphics.TOP | Graphics.LEFT,
							0xffffff, 50);
				}
			}
			break;
		default:
			break;
		}

		// Same as in drawIntroPage: the queued page is drawn after this fill, in flushDrawQueue.
		fillScreen(g, 0x000000);
	}

	/**
	 * menuIndex 0 to 4 picks one of five pages, each with its own images and its slice of
	 * guideText 17 px apart from y 110; keyPressed wraps the index.
	 */
	private void drawGuidePage(Graphics g) {
		fillScreen(g, 0x000000);
		scrollBackground();
		g.setFont(smallFont);
		RenderQueue.addClip(60, 94, 24, buttonFrames[9], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		switch (menuIndex) {
		case 0:
			RenderQueue.addImageRegion(112, 98, 61, 0, 0, 50, 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addImageRegion(112, 91, 59, 50, 14, 50, 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 49);
			RenderQueue.addImage(113, 84, 57, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 48);
			for (int i = 0; i < 6; i++) {
				RenderQueue.addText((byte) 4, guideText[i], 5, 110 + i * 17, Graphics.TOP | Graphics.LEFT, 0xffffff,
						50);
			}
			break;
		case 1:
			for (int i = 0; i < 4; i++) {
				RenderQueue.addImageRegion(112, 106 + i * 7, 61, 45, 42, 13, 12, Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, 50);
			}
			for (int i = 6; i < 14; i++) {
				RenderQueue.addText((byte) 4, guideText[i], 5, 110 + (i - 6) * 17, Graphics.TOP | Graphics.LEFT,
						0xffffff, 50);
			}
			break;
		case 2:
			RenderQueue.addImageRegion(112, 101, 61, 0, 42, 45, 7, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
			RenderQueue.addImageRegion(112, 104, 60, 0, 49, 35, 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 46);
			RenderQueue.addImageRegion(112, 104, 60, 0, 54, 15, 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 47);

			for (int i = 14; i < 20; i++) {
				RenderQueue.addText((byte) 4, guideText[i], 5, 110 + (i - 14) * 17, Graphics.TOP | Graphics.LEFT,
						0xffffff, 50);
			}
			break;
		case 3:
			RenderQueue.addImageRegion(95, 111, 61, 0, 35, 17, 17, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addImageRegion(95, 98, 59, 54, 5, 12, 12, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addImageRegion(95, 129, 59, 36, 18, 12, 12, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			for (int i = 20; i < 23; i++) {
				RenderQueue.addText((byte) 4, guideText[i], 5, 110 + (i - 20) * 17, Graphics.TOP | Graphics.LEFT,
						0xffffff, 50);
			}

			break;
		case 4:
			RenderQueue.addImage(22, 91, 61, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addImage(80, 113, 61, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			RenderQueue.addImage(21, 138, 61, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
			for (int i = 23; i < 26; i++) {
				RenderQueue.addText((byte) 4, guideText[i], 5, 110 + (i - 23) * 17, Graphics.TOP | Graphics.LEFT,
						0xffffff, 50);
			}
			break;
		default:
			break;
		}
	}

	private void drawControlsPage(Graphics g) {
		fillScreen(g, 0x000000);
		scrollBackground();
		g.setFont(smallFont);
		RenderQueue.addClip(60, 94, 24, buttonFrames[10], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		for (int i = 0; i < controlsText.length; i++) {
			RenderQueue.addText((byte) 4, controlsText[i], 120, 58 + i * 17, Graphics.TOP | Graphics.HCENTER,
					0xffffff, 50);
		}
	}

	/**
	 * Credits roll: line i starts at the bottom edge plus 20 i and rises 2 px per frame. With ten
	 * lines the loop restarts after (320 + 200) / 2 + 10 = 270 frames, when the last line is at
	 * 320 - 540 + 180 = -40, already above the top.
	 */
	private void drawAboutPage(Graphics g, int offsetX, int offsetY) {

		RenderQueue.addRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT,
				0x000000, 1);
		for (int i = 0; i < aboutText.length; i++) {
			RenderQueue.addText((byte) 4, aboutText[i], offsetX + 120, offsetY + SCREEN_HEIGHT - menuIndex * 2 + i * 20,
					Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		}
		menuIndex++;
		if (menuIndex > (SCREEN_HEIGHT + aboutText.length * 20) / 2 + 10) {
			menuIndex = 0;
		}
	}

	/**
	 * Frame widths by step: 0 to 2 are single clips, 3 is a flipped left cap, one middle piece and
	 * a right cap at +32, and 4 is the full frame: left cap, five 13-px pieces at +19 to +71,
	 * right cap at +84 (19 + 5 * 13). Other values draw nothing.
	 */
	private void drawButton(int x, int y, int buttonIndex, int layer) {
		switch (buttonIndex) {
		case 0:
		case 1:
		case 2:
			RenderQueue.addShortClip(61, x, y, buttonRects[buttonIndex], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
					layer);
			break;
		case 3:
			RenderQueue.addShortClip(61, x, y, buttonRects[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, layer);
			RenderQueue.addShortClip(61, x + 19, y - 1, buttonRects[4], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
					layer);
			RenderQueue.addShortClip(61, x + 32, y, buttonRects[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
			break;
		case 4:
			RenderQueue.addShortClip(61, x, y, buttonRects[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, layer);
			for (int i = 0; i < 5; i++) {
				RenderQueue.addShortClip(61, x + 19 + 13 * i, y - 1, buttonRects[4], Graphics.BOTTOM | Graphics.LEFT,
						(byte) 0, layer);
			}
			RenderQueue.addShortClip(61, x + 84, y, buttonRects[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
			break;
		default:
			break;
		}
	}

	/**
	 * Same opening and closing scheme with animStepB and selectPending. An exit request closes
	 * into STATE_GAME_MENU when returnAfterSelect is set (clearing it), otherwise into the main
	 * menu.
	 */
	private void drawHelpMenu(Graphics g) {
		drawTitle();
		byte offsets[][] = { { -2, -5, -11, -25, -51 }, { 15, 23, 33, 56, 56 } };
		if (!selectPending) {
			if (animStepB < 5) {
				drawButton(120 + offsets[0][animStepB], 160 + offsets[1][animStepB], animStepB, 60);
			} else {
				drawButton(120 + offsets[0][4], 160 + offsets[1][4], 4, 60);
				RenderQueue.addClip(60, 99, 135, buttonFrames[7], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 70);
				RenderQueue.addClip(60, 99, 155, buttonFrames[8], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 70);
				RenderQueue.addClip(60, 99, 175, buttonFrames[9], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 70);
				RenderQueue.addClip(60, 99, 195, buttonFrames[10], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 70);
				// Cursor rows at y 135 + 20 * menuIndex, matching the four page clips.
				drawWalker(86, 135 + menuIndex * 20, 0, 70);
			}
		} else {
			if (animStepB < 5) {
				drawButton(120 + offsets[0][4 - animStepB], 160 + offsets[1][4 - animStepB], 4 - animStepB, 60);
			} else {
				animStepB = 0;
				selectPending = false;
				// The right soft key sets menuIndex to 0 and exitRequested before the close
				// animation, so leaving never also opens a page.
				if (exitRequested) {
					if (returnAfterSelect) {
						setState(STATE_GAME_MENU);
						returnAfterSelect = false;
					} else {
						setState(STATE_MENU);
					}
					exitRequested = false;
				} else {
					switch (menuIndex) {
					case 0:
						introScroll = 0;
						setState(STATE_INTRO_PAGE);
						break;
					case 1:
						introScroll = 0;
						setState(STATE_HEROES_PAGE);
						// Hero pages open on the story text.
						showHelpText = false;
						break;
					case 2:
						introScroll = 0;
						setState(STATE_GUIDE_PAGE);
						break;
					case 3:
						introScroll = 0;
						setState(STATE_CONTROLS_PAGE);
						break;
					default:
						break;
					}
				}
			}
		}
		animStepB = (byte) (animStepB >= 10 ? 6 : animStepB + 1);
	}

	/**
	 * Main-menu options page; keyPressed toggles soundSetting and this only shows it.
	 */
	private void drawOptionsPage(Graphics g) {
		fillScreen(g, 0x000000);
		scrollBackground();
		g.setFont(smallFont);
		RenderQueue.addClip(60, 94, 24, buttonFrames[3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
		String labels[] = { "声音" };
		String states[] = { "开", "关" };
		for (int i = 0; i < labels.length; i++) {
			RenderQueue.addText((byte) 4, labels[i], 70 + GameMap.viewX, 110 + 30 * i + GameMap.viewY,
					Graphics.TOP | Graphics.HCENTER, 0xffffff, 50);
			RenderQueue.addText((byte) 4, states[soundSetting], 150 + GameMap.viewX, 110 + 30 * i + GameMap.viewY,
					Graphics.TOP | Graphics.HCENTER, 0xffffff, 50);
		}
	}

	/**
	 * Dispatches on currentState; branches change screens through setState, except in the paused
	 * path, so the next screen starts with menuIndex at 0.
	 */
	public void keyPressed(int code) {
		keyHeld = true;
		switch (currentState) {
		case STATE_SPLASH_A:
			setState(STATE_SPLASH_B);
			break;
		case STATE_SPLASH_B:
			setState(STATE_SPLASH_C);
			break;
		case STATE_SPLASH_C:
			RenderQueue.freeImage(25);
			setState(STATE_LOADING);
			break;
		case STATE_TITLE:
			switch (code) {
			case KEY_SOFT_LEFT:
				setState(STATE_MENU);
				break;
			default:
				break;
			}
			break;
		case STATE_MENU:
			switch (code) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// New game and continue free the title images first; continue loads both records
				// and goes straight to the map when hasSave was read as true during loading, else
				// it starts a new game.
				switch (menuIndex) {
				case 0:
					RenderQueue.freeImage(74);
					RenderQueue.freeImage(75);
					RenderQueue.freeImage(77);
					RenderQueue.freeImage(76);
					RenderQueue.freeImage(83);
					RenderQueue.freeImage(86);
					RenderQueue.freeImage(87);
					RenderQueue.freeImage(99);
					RenderQueue.freeImage(97);
					RenderQueue.freeImage(100);
					RenderQueue.freeImage(98);
					RenderQueue.freeImage(78);
					setState(STATE_NEW_GAME);
					break;
				case 1:
					RenderQueue.freeImage(74);
					RenderQueue.freeImage(75);
					RenderQueue.freeImage(77);
					RenderQueue.freeImage(76);
					RenderQueue.freeImage(83);
					RenderQueue.freeImage(86);
					RenderQueue.freeImage(87);
					RenderQueue.freeImage(99);
					RenderQueue.freeImage(97);
					RenderQueue.freeImage(100);
					RenderQueue.freeImage(98);
					RenderQueue.freeImage(78);
					if (hasSave) {
						loadGame(0);
						loadGame(1);
						setState(STATE_LOAD_MAP);
					} else
						setState(STATE_NEW_GAME);
					break;
				case 2:
					setState(STATE_HELP);
					break;
				case 3:
					setState(STATE_OPTIONS);
					break;
				case 4:
					setState(STATE_ABOUT);
					break;
				case 5:
					Sound.stop();
					Sound.release();
					setState(STATE_EXIT);
					break;
				case 6:
					GameMIDlet.instance.onExtraMenu();
					break;
				default:
					break;
				}
				break;
			case KEY_NUM6:
			case KEY_RIGHT:
				// Seven entries, wrapping 6 to 0 and 0 to 6; introTimer resets so the prompt
				// animates from the start.
				menuIndex = menuIndex == 6 ? 0 : menuIndex + 1;
				introTimer = 0;
				Sound.play(1);
				break;
			case KEY_NUM4:
			case KEY_LEFT:
				menuIndex = menuIndex == 0 ? 6 : menuIndex - 1;
				introTimer = 0;
				Sound.play(1);
				break;
			default:
				break;
			}
			break;
		case STATE_GAME_MENU:
			switch (code) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// The choice is deferred: drawGameMenu closes the frame over five frames before
				// acting on menuIndex.
				selectPendingGameMenu = true;
				animStep = 0;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				menuIndex = menuIndex == 3 ? 0 : menuIndex + 1;
				Sound.play(1);
				break;
			case KEY_NUM2:
			case KEY_UP:
				menuIndex = menuIndex == 0 ? 3 : menuIndex - 1;
				Sound.play(1);
				break;
			default:
				break;
			}
			break;
		// Shared by the main options page and the in-game sound overlay. Any direction or the left
		// soft key toggles soundSetting and mirrors it into musicEnabled; back or the right soft
		// key leaves to previousState, which is STATE_MENU or STATE_GAME_MENU depending on where
		// the screen was opened.
		case STATE_OPTIONS:
		case STATE_GAME_SOUND:
			switch (code) {
			case KEY_CANCEL:
			case KEY_SOFT_RIGHT:
				if (soundSetting == 1) {
					musicEnabled = false;
				} else {
					musicEnabled = true;
				}
				setState(previousState);
				break;
			case KEY_NUM2:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_NUM8:
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_SOFT_LEFT:
				if (soundSetting == 0) {
					soundSetting = 1;
				} else {
					soundSetting = 0;
				}
				if (soundSetting == 1) {
					musicEnabled = false;
				} else {
					musicEnabled = true;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_HELP:
			switch (code) {
			case KEY_SOFT_RIGHT:
				menuIndex = 0;
				animStepB = 0;
				exitRequested = true;
				selectPending = true;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				animStepB = 0;
				selectPending = true;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				menuIndex = menuIndex == 3 ? 0 : menuIndex + 1;
				break;
			case KEY_UP:
			case KEY_NUM2:
				menuIndex = menuIndex == 0 ? 3 : menuIndex - 1;
				break;
			default:
				break;
			}
			break;
		case STATE_ABOUT:
		case STATE_INTRO_PAGE:
			switch (code) {
			case KEY_CANCEL:
			case KEY_SOFT_RIGHT:
				setState(previousState);
				break;
			default:
				break;
			}
			break;
		case STATE_GAMEPLAY:
			// The game sees every key first; then the soft keys may switch screens.
			game.onKeyPressed(code);
			switch (code) {
			case KEY_SOFT_RIGHT:
				// Opening the shop stops the music when sound was on.
				setState(STATE_UNLOCK_SHOP);
				if (soundSetting == 0) {
					musicEnabled = false;
					Sound.stop();
				}
				break;
			case KEY_SOFT_LEFT:
				animStep = 0;
				setState(STATE_GAME_MENU);
				break;
			default:
				break;
			}
			break;
		case STATE_SAVE:
			switch (code) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// Rows: continue (load or new game), back to the main menu through the return
				// notice, and exit.
				switch (menuIndex) {
				case 0:
					if (hasSave) {
						loadGame(0);
						loadGame(1);
						setState(STATE_LOAD_MAP);
					} else {
						setState(STATE_NEW_GAME);
					}
					break;
				case 1:
					setState(STATE_RETURN_NOTICE);
					break;
				case 2:
					setState(STATE_EXIT);
					Sound.stop();
					Sound.release();
					break;
				default:
					break;
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				menuIndex = menuIndex + 1 >= 3 ? 0 : menuIndex + 1;
				Sound.play(1);
				break;
			case KEY_UP:
			case KEY_NUM2:
				menuIndex = menuIndex - 1 <= -1 ? 2 : menuIndex - 1;
				Sound.play(1);
				break;
			default:
				break;
			}
			break;
		case STATE_PAUSED:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(STATE_GAMEPLAY);
				// Music comes back only if soundSetting is 0, but hideNotify sets it to 1, so
				// after a background pause musicEnabled is left false here.
				if (soundSetting == 0) {
					musicEnabled = true;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_DIALOG:
			switch (code) {
			case KEY_FIRE:
			case KEY_NUM5:
				// Keys count only once the bubble has opened (menuIndex past 4). While at least
				// two more lines follow, the first press reveals the rest of the page and the
				// second turns two lines; on the last page the second press starts closing. For 35
				// characters (4 lines) page 0 turns to 2, and page 2 closes.
				if (!textFinished && menuIndex > 4) {
					if (pageIndex < ((stringTable[textId].toCharArray().length + charsPerLine) - 1)
							/ charsPerLine - 2) {
						if (charsShown < charsPerLine * 2) {
							charsShown = (byte) (charsPerLine * 2);
						} else {
							pageIndex += 2;
							charsShown = 0;
						}
					} else if (charsShown < charsPerLine * 2) {
						charsShown = (byte) (charsPerLine * 2);
					} else {
						textFinished = true;
						menuIndex = 0;
					}
				}
				break;
			default:
				break;
			}
			break;
		case STATE_LOADING:
			// Keys skip loading only after the string table and both saved records have been read
			// (menuIndex past 2).
			if (menuIndex > 2) {
				setState(STATE_TITLE);
				Sound.stop();
			}
			break;
		case STATE_HEROES_PAGE:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(STATE_HELP);
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				// Three pages wrapping around; changing page restarts the scroll and shows the
				// story.
				menuIndex = menuIndex == 2 ? 0 : menuIndex + 1;
				textScroll = 0;
				showHelpText = false;
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				menuIndex = menuIndex == 0 ? 2 : menuIndex - 1;
				textScroll = 0;
				showHelpText = false;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				showHelpText = !showHelpText;
				break;
			case KEY_UP:
			case KEY_NUM2:
				showHelpText = !showHelpText;
				break;
			default:
				break;
			}
			break;
		case STATE_GUIDE_PAGE:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(STATE_HELP);
				break;
			case KEY_NUM6:
			case KEY_RIGHT:
				menuIndex = menuIndex == 4 ? 0 : menuIndex + 1;
				break;
			case KEY_NUM4:
			case KEY_LEFT:
				menuIndex = menuIndex == 0 ? 4 : menuIndex - 1;
				break;
			default:
				break;
			}
			break;
		case STATE_CONTROLS_PAGE:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(STATE_HELP);
				break;
			default:
				break;
			}
			break;
		case STATE_KEY_LIST:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(previousState);
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				// Clamped to the page count from the last drawKeyList.
				if (menuIndex < pageCount - 1) {
					menuIndex++;
				}
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				if (menuIndex > 0) {
					menuIndex--;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_UNLOCK_SHOP:
			switch (code) {
			case KEY_SOFT_RIGHT:
				setState(STATE_GAMEPLAY);
				if (soundSetting == 0) {
					Sound.play(0);
				}
				break;
			case KEY_SOFT_LEFT:
				// The row maps to unlock ids 6 to 10; an owned item does nothing because
				// requestUnlock checks its flag.
				requestUnlock(unlockIndexes[menuIndex]);
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				menuIndex = menuIndex < 4 ? menuIndex + 1 : 0;
				break;
			case KEY_UP:
			case KEY_NUM2:
				menuIndex = menuIndex > 0 ? menuIndex - 1 : 4;
				break;
			default:
				break;
			}
			break;
		case STATE_UNLOCK_OFFER:
			switch (code) {
			case KEY_SOFT_RIGHT:
				// Cancelling is refused while a request is in flight; both soft keys rewind the
				// text to its first row.
				pageIndex = 0;
				if (!messageSending) {
					cancelUnlock();
				}
				break;
			case KEY_SOFT_LEFT:
				pageIndex = 0;
				messageSending = true;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				// Scrolls down only while rows remain below the visible page.
				if (pageIndex + linesPerPage < lineCount) {
					pageIndex++;
				}
				break;
			case KEY_UP:
			case KEY_NUM2:
				if (pageIndex > 0) {
					pageIndex--;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only gameplay is told about releases.
	 */
	public void keyReleased(int code) {
		keyHeld = false;
		if (currentState == STATE_GAMEPLAY) {
			game.onKeyReleased();
		}
	}

	/**
	 * Shows the return text for 11 frames, asks RenderQueue to free images on the second, then
	 * returns to the main menu.
	 */
	private void drawReturnNotice(Graphics g) {
		GameMap.setView(0, 0);
		g.setFont(smallFont);
		RenderQueue.addText((byte) 4, "正在返回主界面", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		if (menuIndex == 1) {
			RenderQueue.freeImages(new int[0]);
		}
		menuIndex++;
		if (menuIndex > 10) {
			returnAfterSelect = false;
			setState(STATE_MENU);
		}
	}

	/**
	 * Renders in the order held by RenderQueue.order after sorting, then clears count so each
	 * frame starts with an empty queue.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < RenderQueue.count; i++) {
			RenderQueue.render(g, RenderQueue.order[i]);
		}
		RenderQueue.count = 0;
	}

	// insertion sort of the queued draw items by layer
	private void sortDrawQueue() {
		// Only order is rearranged; items are compared through it by layer. The strict < keeps
		// items of equal layer in queue order, so a later-queued item draws over an earlier one on
		// the same layer.
		for (int i = 1; i < RenderQueue.count; i++) {
			if (RenderQueue.layers[RenderQueue.order[i]] < RenderQueue.layers[RenderQueue.order[i - 1]]) {
				int j = RenderQueue.order[i];
				int k = i - 1;
				do {
					RenderQueue.order[k + 1] = RenderQueue.order[k];
				} while (--k >= 0 && RenderQueue.layers[j] < RenderQueue.layers[RenderQueue.order[k]]);
				RenderQueue.order[k + 1] = j;
			}
		}
	}

	/**
	 * On return from the background a paused game goes back to its previous state, and
	 * resumePending makes paint switch to the pause screen after one frame.
	 */
	public void showNotify() {
		if (currentState == STATE_PAUSED) {
			setState(previousState);
			resumePending = true;
			repaint();
		}
	}

	/**
	 * Going to the background stops the music, marks sound as off and pauses gameplay; other
	 * states keep running when shown again.
	 */
	public void hideNotify() {
		Sound.stop();
		soundSetting = 1;
		musicEnabled = false;
		if (currentState == STATE_GAMEPLAY) {
			setState(STATE_PAUSED);
		}
	}

	/**
	 * Record 0 is game progress, any other id the unlock store. Deleting a store that does not
	 * exist throws, which is caught and printed, as on a first save.
	 */
	public void deleteRecord(int recordId) {
		try {
			if (recordId == 0) {
				RecordStore.deleteRecordStore("Atlantis");
			} else {
				RecordStore.deleteRecordStore("chargedata");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the store if it is missing. On failure recordStore keeps whatever it held before.
	 */
	private void openRecord(int recordId) {
		try {
			if (recordId == 0) {
				recordStore = RecordStore.openRecordStore("Atlantis", true);
			} else {
				recordStore = RecordStore.openRecordStore("chargedata", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the store from scratch so the data is always its first record, id 1 in RMS, which
	 * loadGame reads back. Record 0 holds hasSave, sceneId, fromSceneId, partySize, stage and
	 * leaderIndex as bytes, then inventory bytes, eventFlags bytes and heroStats shorts; loadGame
	 * reads the same fields in the same order, so both must change together.
	 */
	public void saveGame(int recordId) throws Exception {
		deleteRecord(recordId);
		openRecord(recordId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		if (recordId == 0) {
			game.storeHeroStats();
			// hasSave is set before writing, so the stored flag is always true.
			hasSave = true;
			dos.writeBoolean(hasSave);
			dos.writeByte(game.sceneId);
			dos.writeByte(game.fromSceneId);
			dos.writeByte(game.partySize);
			dos.writeByte(GameCore.stage);
			dos.writeByte(GameCore.leaderIndex);

			for (int i = 0; i < GameCore.inventory.length; i++) {
				dos.writeByte(GameCore.inventory[i]);
			}
			for (int i = 0; i < GameCore.eventFlags.length; i++) {
				// Every row is written with the length of row 1, so all rows are expected to be as
				// long as row 1.
				for (int j = 0; j < GameCore.eventFlags[1].length; j++) {
					dos.writeByte(GameCore.eventFlags[i][j]);
				}
			}
			for (int i = 0; i < GameCore.heroStats.length; i++) {
				for (int j = 0; j < GameCore.heroStats[1].length; j++) {
					dos.writeShort(GameCore.heroStats[i][j]);
				}
			}
		}

		else {
			// Record 1 is the 12 unlock flag bytes.
			dos.write(unlockFlags);
		}
		byte bytes[] = baos.toByteArray();
		baos.close();
		dos.close();
		recordStore.addRecord(bytes, 0, bytes.length);
		recordStore.closeRecordStore();
	}

	public boolean loadGame(int recordId) {
		openRecord(recordId);
		try {
			// An empty store means nothing is saved and gives false; an exception here is ignored
			// and reading is tried anyway.
			if (recordStore.getNumRecords() < 1) {
				recordStore.closeRecordStore();
				return false;
			}
		} catch (Exception e) {
		}

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			bais.close();
			dis.close();
			// Fields are assigned as they are read, so a failure partway leaves earlier fields
			// loaded and later ones unchanged; the catch below closes the store and returns false.
			if (recordId == 0) {
				hasSave = dis.readBoolean();
				game.sceneId = dis.readByte();
				game.fromSceneId = dis.readByte();
				game.partySize = dis.readByte();
				GameCore.stage = dis.readByte();
				GameCore.leaderIndex = dis.readByte();

				for (int i = 0; i < GameCore.inventory.length; i++) {
					GameCore.inventory[i] = dis.readByte();
				}
				for (int i = 0; i < GameCore.eventFlags.length; i++) {
					for (int j = 0; j < GameCore.eventFlags[1].length; j++) {
						GameCore.eventFlags[i][j] = dis.readByte();
					}
				}
				for (int i = 0; i < GameCore.heroStats.length; i++) {
					for (int j = 0; j < GameCore.heroStats[1].length; j++) {
						GameCore.heroStats[i][j] = dis.readShort();
					}
				}
			} else {
				// Reads up to 12 bytes into the flags.
				dis.read(unlockFlags);
			}
			recordStore.closeRecordStore();
		} catch (Exception e2) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			e2.printStackTrace();
			System.out.println("READ ERROR!");
			return false;
		}
		return true;

	}

	/**
	 * Five rows 30 px apart from y 30, each a label box marked owned when its flag is 1; menuIndex
	 * picks the highlighted row.
	 */
	public void drawUnlockShop(int offsetX, int offsetY) {
		String options[] = { "风之祝福", "力之祝福", "神之眷恋", "无敌护体", "治愈之雨" };
		RenderQueue.addText((byte) 4, "百宝神兵", 120 + offsetX, offsetY + 0, Graphics.TOP | Graphics.HCENTER, 0xffffff,
				1);

		for (int i = 0; i < options.length; i++) {
			drawLabelBox(offsetX + 120, offsetY + 30 + i * 30, 200, 25, 11, menuIndex == i,
					options[i] + (unlockFlags[unlockIndexes[i]] == 1 ? "(已开通)" : ""), 0xffffff);
		}
		drawSoftKeys("查看", "取消");
	}

	/**
	 * Selected: an outline shape plus a fill one layer below it, text 2 px down; unselected: a
	 * filled shape, text 1 px down. The label is centred on x.
	 */
	public static void drawLabelBox(int x, int y, int width, int height, int layer, boolean selected, String label,
			int color) {
		if (selected) {
			RenderQueue.addShape((byte) 0, x - width / 2, y, width, height, 4, 4, false, Graphics.TOP | Graphics.LEFT,
					0x654DF7, layer);
			RenderQueue.addRect((byte) 1, x + 2 - width / 2, y + 2, width - 4, height - 4, true,
					Graphics.TOP | Graphics.LEFT, 0x654DF7, layer - 1);
		} else {
			RenderQueue.addShape((byte) 0, x - width / 2, y, width, height, 4, 4, true, Graphics.TOP | Graphics.LEFT,
					0x89BE7B, layer);
		}
		RenderQueue.addText((byte) 4, label, x, selected ? y + 2 : y + 1, Graphics.TOP | Graphics.HCENTER, color,
				layer);
	}

	/**
	 * Only unowned ids open the offer. Ids 5, 9 and 10 never get their flag set by applyUnlock, so
	 * they can be requested again.
	 */
	public static void requestUnlock(int unlockType) {
		if (unlockFlags[unlockType] == 0) {
			unlockIndex = unlockType;
			setState(STATE_UNLOCK_OFFER);
		}
	}

	/**
	 * Effects by id: 0 to 4, 6 and 7 only set their flag; 8 sets its flag and raises every hero to
	 * 6 max hp, healed; 5 heals all, sets the leader's action 5 and invincibility 100; 9 gives
	 * invincibility 600; 10 heals all. Play then resumes.
	 */
	public void applyUnlock() {
		switch (unlockIndex) {
		case 0:
			unlockFlags[unlockIndex] = 1;
			break;
		case 1:
			unlockFlags[unlockIndex] = 1;
			break;
		case 2:
			unlockFlags[unlockIndex] = 1;
			break;
		case 3:
			unlockFlags[unlockIndex] = 1;
			break;
		case 4:
			unlockFlags[unlockIndex] = 1;
			break;
		case 5:
			for (int i = 0; i < game.heroes.length; i++) {
				game.heroes[i].hp = game.heroes[i].maxHp;
			}
			game.heroes[GameCore.leaderIndex].setAction((byte) 5);
			Hero.invincibleTimer = 100;
			break;
		case 6:
			unlockFlags[unlockIndex] = 1;
			break;
		case 7:
			unlockFlags[unlockIndex] = 1;
			break;
		case 8:
			unlockFlags[unlockIndex] = 1;
			for (int i = 0; i < game.heroes.length; i++) {
				game.heroes[i].maxHp = 6;
				game.heroes[i].hp = game.heroes[i].maxHp;
			}
			break;
		case 9:
			Hero.invincibleTimer = 600;
			break;
		case 10:
			for (int i = 0; i < game.heroes.length; i++) {
				game.heroes[i].hp = game.heroes[i].maxHp;
			}
			break;
		default:
			break;
		}
		setState(STATE_GAMEPLAY);
		// The unlock record is saved after every id except 5; a failed save is ignored.
		if (unlockIndex != 5) {
			try {
				saveGame(1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Where a declined or failed purchase leads: ids 0..4 back to play, id 5 on to STATE_SCENE_CLOSE,
	 * ids 6..10 back to the shop list.
	 */
	public void cancelUnlock() {
		switch (unlockIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			setState(STATE_GAMEPLAY);
			break;
		case 5:
			setState(STATE_SCENE_CLOSE);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			setState(STATE_UNLOCK_SHOP);
			break;
		default:
			break;
		}
	}

	/**
	 * Lays the message out one character per cell: row r covers characters r * charsPerRow up to
	 * the next row's start, and only rows pageIndex to pageIndex + linesPerPage - 1 are drawn,
	 * starting at the top. With 13 characters per row a 60-character text has 60 / 13 + 1 = 5
	 * rows.
	 */
	public void drawPurchaseMessage(int offsetX, int offsetY) {
		String messages[] = {
				"\u540e\u7eed\u5173\u5361\u723d\u5feb\u7545\u73a9\uff0c\u5f00\u542f\u65e0\u9650\u4e50\u8da3\uff0c\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u6311\u6218\u540e\u7eed\u5173\u5361\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u540e\u7eed\u5173\u5361\u723d\u5feb\u7545\u73a9\uff0c\u5f00\u542f\u65e0\u9650\u4e50\u8da3\uff0c\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u6311\u6218\u540e\u7eed\u5173\u5361\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u4f60\u5c06\u7acb\u5373\u5f00\u542f\u672c\u4e2a\u5b58\u50a8\u70b9\uff0c\u4e14\u4f1a\u5f97\u5230\u4e00\u6b21\u514d\u8d39\u5168\u5458\u8840\u91cf\u6062\u590d\u7684\u673a\u4f1a\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u4f60\u5c06\u7acb\u5373\u5f00\u542f\u672c\u4e2a\u5b58\u50a8\u70b9\uff0c\u4e14\u4f1a\u5f97\u5230\u4e00\u6b21\u514d\u8d39\u5168\u5458\u8840\u91cf\u6062\u590d\u7684\u673a\u4f1a\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u4f60\u5c06\u7acb\u5373\u5f00\u542f\u672c\u4e2a\u5b58\u50a8\u70b9\uff0c\u4e14\u4f1a\u5f97\u5230\u4e00\u6b21\u514d\u8d39\u5168\u5458\u8840\u91cf\u6062\u590d\u7684\u673a\u4f1a\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u7a0d\u5fae\u758f\u5ffd\u6302\u4e86\uff1f\u6ca1\u4e8b\uff0c\u8d76\u5feb\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u5168\u5458\u8840\u91cf\u5168\u6ee1\uff0c\u62e5\u6709\u4e00\u6bb5\u65e0\u654c\u65f6\u95f4\u3002\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u662f\u5426\u5728\u4e3a\u7f13\u6162\u7684\u653b\u51fb\u51b7\u5374\u901f\u5ea6\u6240\u56f0\u9976\uff1f\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u523b\u5c31\u80fd\u83b7\u5f97\u98ce\u4e4b\u795d\u798f\uff0c\u4f7f\u6253\u602a\u6740\u654c\u4e5f\u53d8\u5f97\u8f7b\u677e\u6109\u5feb\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u662f\u5426\u5728\u4e3a\u4f4e\u4e0b\u7684\u653b\u51fb\u529b\u800c\u53d1\u6101\uff1f\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u523b\u5c31\u80fd\u83b7\u5f97\u529b\u4e4b\u795d\u798f\uff0c\u4f7f\u6253\u602a\u6740\u654c\u4e5f\u53d8\u5f97\u8f7b\u677e\u6109\u5feb\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u5728\u4e3a\u8840\u91cf\u4e0d\u591f\u800c\u65e5\u591c\u53d1\u6101\u5417\uff1f\u7acb\u5373\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5427\uff0c\u60a8\u7684\u6240\u6709\u89d2\u8272\u8840\u91cf\u4f1a\u7acb\u5373\u6269\u5145\u52306\u683c\uff0c\u7edd\u5bf9\u8d85\u503c\uff01\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u662f\u5426\u5728\u4e3a\u5982\u4f55\u51fb\u8d25\u5f3a\u5927\u7684BOSS\u800c\u65e5\u591c\u82e6\u601d\uff1f\u7acb\u5373\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u60a8\u5c06\u62e5\u67091\u5206\u949f\u7684\u65e0\u654c\u65f6\u95f4\u8f7b\u677e\u51fb\u6740\u5404\u4e2aBOSS\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u8840\u91cf\u4e0d\u591f\u5bb3\u6015\u4e00\u4e0d\u5c0f\u5fc3\u5c31\u6302\uff1f\u7acb\u5373\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u60a8\u7684\u6240\u6709\u89d2\u8272\u8840\u91cf\u5c06\u4f1a\u5168\u90e8\u6062\u590d\u81f3\u6ee1\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002" };
		// Indexed by unlockIndex, so ids 0 to 10 each need an entry.
		textLength = messages[unlockIndex].length();
		lineCount = (textLength / charsPerRow) + 1;
		int x = 0;
		int y = 0;
		for (int line = pageIndex; line < (pageIndex + linesPerPage < lineCount ? pageIndex + linesPerPage
				: lineCount); line++) {
			for (int character = (line * charsPerRow); character < ((line + 1) * charsPerRow >= textLength
					? textLength : (line + 1) * charsPerRow); character++) {
				// Each character is centred in a cell one CJK glyph wide by adding half the
				// difference of the widths, so narrower characters such as digits sit in the
				// middle; texts of 2 or 3 characters are raised 5 px.
				RenderQueue.addText((byte) 4, messages[unlockIndex].substring(character, character + 1),
						15 + offsetX + x * glyphWidth("一") + (glyphWidth("一") - glyphWidth(
								messages[unlockIndex].substring(character, character + 1))) / 2,
						10 + offsetY + ((textLength == 2 || textLength == 3) ? -5 : 0) + textWidth("一") * y,
						Graphics.TOP | Graphics.LEFT, 0xffffff, 200);
				x++;
				if (x >= charsPerRow) {
					x = 0;
					y++;
				}
				// Keeps the row inside the page.
				y = y % linesPerPage;
			}
		}
		// While sending, a framed box shows a wait message until menuIndex 20 and then the result;
		// at 50 the offer ends by applying or cancelling the unlock.
		if (messageSending) {
			RenderQueue.addRect((byte) 1, offsetX + 120 - 60, offsetY + 160 - 10, 124, 28, true,
					Graphics.TOP | Graphics.LEFT, 0x000000, 1150);
			RenderQueue.addRect((byte) 1, offsetX + 120 - 60 + 1, offsetY + 160 - 10 + 1, 122, 26, true,
					Graphics.TOP | Graphics.LEFT, 0x6eb0ff, 1150);
			RenderQueue.addRect((byte) 1, offsetX + 120 - 60 + 2, offsetY + 160 - 10 + 2, 120, 24, true,
					Graphics.TOP | Graphics.LEFT, 0x000000, 1150);
			// step 5 starts the request, step 6 waits until it has finished
			if (menuIndex < 5) {
				menuIndex++;
			} else if (menuIndex == 5) {
				new Billing().send(unlockIndex);
				menuIndex++;
			} else if (menuIndex == 6) {
				if (Billing.finished) {
					menuIndex++;
				}
			} else {
				menuIndex++;
			}
			if (menuIndex < 20) {
				RenderQueue.addText((byte) 4, "请稍候", offsetX + 120, offsetY + 160 - 10 + 2,
						Graphics.TOP | Graphics.HCENTER, 0xffffff, 1200);
			} else {
				RenderQueue.addText((byte) 4, Billing.succeeded ? "发送成功" : "发送失败", offsetX + 120,
						offsetY + 160 - 10 + 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1200);
			}
			// messageSending is cleared before applyUnlock or cancelUnlock runs and changes the
			// state.
			if (menuIndex >= 50) {
				messageSending = false;
				if (Billing.succeeded) {
					applyUnlock();
				} else {
					cancelUnlock();
				}
			}
		} else {
			drawSoftKeys("购买", "放弃");
		}

	}

	/**
	 * A null label leaves that corner empty; labels sit 5 px inside the bottom corners of the
	 * view.
	 */
	public void drawSoftKeys(String leftLabel, String rightLabel) {
		if (leftLabel != null) {
			RenderQueue.addText((byte) 4, leftLabel, GameMap.viewX + 5, GameMap.viewY + SCREEN_HEIGHT - 5,
					Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 500);
		}
		if (rightLabel != null) {
			RenderQueue.addText((byte) 4, rightLabel, GameMap.viewX + SCREEN_WIDTH - 5,
					GameMap.viewY + SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 500);
		}
	}

	/**
	 * Cuts text into chunks of exactly maxCharsPerLine characters with no word breaking: "abcdefg"
	 * with 3 gives abc, def, g. Empty text gives an empty Vector; a limit of 0 never shortens the
	 * text, so it must be positive.
	 */
	public Vector wrapText(String text, int maxCharsPerLine) {
		Vector lines = new Vector();
		while (!text.equals("")) {
			if (text.length() > maxCharsPerLine) {
				lines.addElement(text.substring(0, maxCharsPerLine));
				text = text.substring(maxCharsPerLine);
			} else {
				lines.addElement(text);
				text = "";
			}
		}
		return lines;
	}

	/**
	 * Width of s in the large font; textWidth computes the same, and the purchase layout uses it
	 * for both the cell width and the row height.
	 */
	public static int glyphWidth(String s) {
		return largeFont.charsWidth(s.toCharArray(), 0, s.length());
	}

	public static int textWidth(String s) {
		return largeFont.charsWidth(s.toCharArray(), 0, s.length());
	}
}
