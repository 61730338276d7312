/*
 * Runs a fixed 176x220 full-screen MIDP game: a fish that eats smaller falling sprites, dodges
 * larger ones and missiles, and grows through five levels. It also draws the splash screens, the
 * menu, the text, settings and score screens. The constructor loads the splash images and saved
 * scores, then starts a GameLoop on this canvas. paint picks the screen from gameState. In state 1
 * it also advances the simulation before drawing: timers, collisions, spawning and movement all
 * share fields here, and phase, effectTimer and the pending flags hand results from one step to
 * the next. Keys set int flags that clearKeyState resets, and loadStage loads images and map data
 * in stages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every piece of game state is a field, and paint both updates and draws the playing state, so
 * each repaint in state 1 is one simulation tick.
 */
public class FishCanvas extends Canvas {
	int screenWidth;
	int screenHeight;
	int cellSize;

	/**
	 * Screen selector read by paint: -3, -2 and -1 are the splash screens, 0 the loading bar, 3
	 * the main menu, 8 and 9 text pages, 10 sound settings, 11 the scoreboard and 1 play; 6 and 7
	 * draw nothing.
	 */
	protected int gameState = -3;
	protected int prevGameState = -1;
	/**
	 * 0 means no overlay, 2 a black loading screen, and 1 and 3 the two directions of the wipe in
	 * drawTransition. At 2 or 3 paint draws no screen under the overlay.
	 */
	protected int loadState = 0;
	protected int transitionStep = 0;
	/**
	 * Wipe shape: 0 vertical 8-pixel stripes, 1 squares on a 32-pixel grid, 2 rounded squares on a
	 * 16-pixel grid.
	 */
	protected int transitionType = 1;

	Game midlet;
	GameLoop gameThread;
	Display display;

	int menuIndex;

	String[] menuLabels = {"开始游戏", "声音设置", "关卡选择", "难度选择", "游戏排行", "游戏帮助",
			"寻宝行动", "退出游戏", "继续游戏"};
	int mainMenuSelection;
	int soundCursor;

	/**
	 * Output of wrapText: one wrapped line per slot, 100 slots. textLineCount is the index of the
	 * last line, not a count, so a text uses textLineCount + 1 slots.
	 */
	String[] textLines;
	int textCharIndex;
	int textLineCount;
	int textPage;
	int linesPerPage;

	Image monternetLogo;
	Image mboxLogo;
	Image flashImage;
	Image brandImage;
	Image publisherLogo;
	Image pauseImage;
	Image pauseOverlay;

	String helpText;
	String aboutText;
	String[] tipTexts;
	String[] hintTexts;

	/**
	 * Each key has two kinds of flag: the Held ones follow the physical key, and the Pressed ones
	 * latch a press until clearKeyState.
	 */
	int anyKeyPressed;
	int downHeld;
	int fireHeld;
	int upHeld;
	int leftHeld;
	int spareCounter;
	int rightHeld;
	int unusedCount;
	int key0Held;
	int key1Held;
	int key3Held;
	int key7Held;
	int key9Held;
	int upPressed;
	int leftPressed;
	int downPressed;
	int firePressed;
	int softKey1Pressed;
	int rightPressed;
	int softKey2Pressed;
	int key0Pressed;
	int key1Pressed;
	int key3Pressed;
	int key7Pressed;
	int key9Pressed;

	/**
	 * Eight score entries, paged four at a time by drawScoreboard and sorted highest first by
	 * sortScores before each save.
	 */
	String[] scoreNames;
	int[] scoreValues;

	/**
	 * frameTick drives the blinking of the page arrows. stepCounter times the splash screens, sets
	 * the loading bar's length and controls the fail message.
	 */
	int frameTick;
	int stepCounter;
	protected boolean failed;
	protected boolean resetPending;
	protected boolean enteringName;
	protected boolean unusedFlag;
	protected boolean visible;
	protected boolean paused;
	protected boolean gameInProgress;
	protected boolean failTextOn;
	Font textFont;
	int fontHeight;

	boolean debugEnabled;

	private Image landscapeImage;

	private Image[] waveImages;

	/**
	 * Rows of {wave image index, x, y} for the menu. x moves 2 pixels per menu frame and wraps to
	 * minus that image's width from waveSizes.
	 */
	private short[][] waveSpawns;

	private short[][] waveSizes;

	private Image logoHouse;

	private Image logoTitle;

	private Image logoPartA;

	private Image logoPartB;

	private Image logoPartC;

	private Image year2005Image;

	private Image menuPanel;

	private Image menuPanelRight;

	private Image menuText;

	private Image menuStrip;

	private Image arrowUpDown;

	private Image soundListImage;

	private Image soundCursorImage;

	private Image rowSeparator;

	private Image[] skyImages;

	/**
	 * Three sky tile indices, drawn from the bottom (index 0) upward, each tile skyTileHeight
	 * pixels tall.
	 */
	private int[] skyOrder;

	private int skyTileHeight;

	private int skyOffsetY;

	private int skyScrollSpeed;

	private Image[] cloudImages;

	private int cloudSpeed;

	/**
	 * Rows of {cloud image index, x, bottom y}. y grows by cloudSpeed each update and the row is
	 * re-rolled once the cloud is fully below the screen.
	 */
	private int[][] cloudPos;

	private Image numberImage;

	private Image failImage;

	private Image foodImage;

	private Image food2Image;

	private int effectWidth;

	private int effectHeight;

	/**
	 * Only the length (8) is read: the bite and eaten effects turn it into a column in a sheet of
	 * 50x40 cells.
	 */
	private int[] burstOffsets;

	/**
	 * Position 0..3 in frameOffsets, the animation column shared by the player and all sprites.
	 */
	private int frameIndex;

	private Image hudPanel;

	private Image hudArrow;

	/**
	 * Player size level, 0..4. It indexes playerSizes, the hit boxes, the level goals and the
	 * spawn maps, and is also the largest sprite kind the player can eat.
	 */
	int level;
	int levelProgress;
	int score;
	/**
	 * advancing is true while the grow animation plays. While transitioning is true, larger fish
	 * and missiles cannot hurt the player and are drawn under it.
	 */
	boolean advancing;
	boolean transitioning;

	/**
	 * Top-left corner of the player's current frame.
	 */
	int playerX;
	int playerY;
	int moveStepY;
	int moveStepX;
	/**
	 * Countdown of 16 ticks for the grow or shrink animation, reloaded by resetTimer.
	 */
	int animTimer;
	private boolean pendingEat;
	private Image[] playerImages;
	private Image[] playerImagesAlt;
	/**
	 * {frame width, frame height} per level. Player and sprite sheets hold frames side by side,
	 * and a frame is picked by shifting the image left by width times the frame column.
	 */
	int[][] playerSizes;
	/**
	 * {dx, dy, width, height} boxes relative to the player's top-left. playerHitBoxes is tested
	 * against things the player can eat or pick up, attackBoxes against larger fish and missiles.
	 */
	private int[][] playerHitBoxes;
	private int[][] attackBoxes;
	/**
	 * Progress needed to leave levels 0 to 3. Level 4 has no goal, so the progress bar is hidden
	 * there and progress stops growing.
	 */
	int[] levelGoals;
	/**
	 * Loaded by loadMapData: the number of spawn triples per level, and per level a list of group
	 * sizes (28 groups for level 0, 20 for the others) that split mapData into runs.
	 */
	private short[] mapSpawnCounts;
	private short[][] mapSpawnPatterns;
	private short[][] mapData;
	/**
	 * Tutorial spawns as {type, x, distance} triples: a small fish, a larger fish, a missile and
	 * an invincibility pickup, in the order loadPopupText explains them.
	 */
	private short[] specialSpawnData;
	private String[] popupLines;
	/**
	 * One flag per tutorial tip, 1 until that tip is done. When all four are 0, checkTipsDone
	 * moves play to mode 0.
	 */
	int[] tipsPending;
	/**
	 * Live Sprite objects. Inactive ones stay in the Vector until the purge at the start of the
	 * next spawnEntities.
	 */
	private Vector entities;
	/**
	 * Map cursor: spawnIndex is the current group, spawnOffset the mapData index of the group's
	 * first triple, spawnCounter the number of shorts used so far (3 per spawn), and spawnY a
	 * distance counter that falls by scrollStep each tick.
	 */
	int spawnIndex;
	int spawnOffset;
	int spawnCounter;
	int spawnY;
	int scrollStep;

	/**
	 * Indexed by sprite kind 0..8. Slot 5 stays null because kind 5 is drawn from slot 6. Only
	 * kinds 0 and 1 have a recoloured copy in enemyImagesAlt.
	 */
	private Image[] enemyImages;
	private Image[] enemyImagesAlt;
	private int[][] enemySizes;
	/**
	 * Points for eating kinds 0 to 4.
	 */
	private int[] scoreTable;
	/**
	 * Boxes as {dx, dy from the sprite's top, width, height}. Collision boxes are used when the
	 * sprite is larger than the player, hit boxes when it is edible or a pickup. Kind 8 is always
	 * at least level + 1, so it never needs a hit box.
	 */
	private int[][] enemyCollisionBoxes;
	private int[][] enemyHitBoxes;
	/**
	 * Swerve steps for motion 3, read from opposite ends for x and y.
	 */
	private int[] bobOffsets;
	/**
	 * frameOffsets cycles three columns as 0,1,2,1. frameOffsetsAlt shows two columns, each for
	 * two ticks.
	 */
	private int[] frameOffsets;
	private int[] frameOffsetsAlt;
	/**
	 * Per-tick vertical (fastScroll) and horizontal (slowScroll) sprite speeds. setScrollSpeed
	 * sets both.
	 */
	private int fastScroll;
	private int slowScroll;

	/**
	 * 0 while playing, 1 after being eaten by a larger fish, 2 after hitting a missile.
	 * effectTimer counts down the bite, eaten or explosion effect for the current phase.
	 */
	int phase;
	int effectTimer;

	private Image explodeImage;
	int explodeWidth;
	int explodeHeight;
	/**
	 * Only its length, 10, is read: it is how many frames each explosion lasts.
	 */
	int[] explodeFrames;
	private int[][] explodeOffsets;
	private int[] explodeOffsetStart;
	/**
	 * One frame counter per explosion in the missile effect. A negative value means that explosion
	 * has not started yet.
	 */
	private int[] effectFrames;
	/**
	 * Set by checkCollisions and consumed by updateEffect and updateEatenTimer on the same tick,
	 * each of which then starts effectTimer.
	 */
	private boolean effectPending;
	private boolean eatenPending;
	/**
	 * Copy of the fish that ate the player, inserted into entities for drawEatenEffect.
	 */
	private Sprite pendingEntity;
	boolean scorePopup;
	int lastScore;
	int scorePopupTimer;
	int[] scorePopupPos;
	boolean levelDown;
	/**
	 * Both arrays are {trigger, active, remaining}, run by tickBuff: buffState is the slow-down
	 * pickup, invincibleState the invincibility pickup.
	 */
	int[] buffState;
	int buffDuration;
	int[] invincibleState;
	int invincibleDuration;
	/**
	 * Sprite frame values above this mean a pause before a sideways dodge; values between two
	 * thirds of it and it mean sideways movement.
	 */
	int turnThreshold;
	String tipText;
	/**
	 * 1 is the tutorial, which uses specialSpawnData and tip popups; 0 is normal play from the
	 * map.
	 */
	int mode;
	/**
	 * Set by drawEntities while a tip is on screen; paint stops updating the game while it is set.
	 */
	boolean popupShown;
	int blinkCounter;
	/**
	 * 1 while the intro verse scrolls; spawning waits until updateIntro sets it to 0.
	 */
	int introShowing;
	int lineHeight;
	/**
	 * Top of a three-line window centred on the screen, in which drawIntro scrolls the verse.
	 */
	int introY;
	int introOffset;
	// One generator, seeded once, so values asked for in the same millisecond still differ.
	Random random = new Random((new Date()).getTime());

	/**
	 * Screen size is fixed, not read from the device. The random field's initializer runs before
	 * this body, so randomInt can seed skyOrder and cloudPos here. The loop thread starts last,
	 * after every field below has its value.
	 */
	public FishCanvas(Game midlet, Display display) {
		this.screenWidth = 176;
		this.screenHeight = 220;
		this.cellSize = 40;
		this.gameState = -3;
		this.prevGameState = -1;
		this.loadState = 0;
		this.transitionStep = 0;
		this.transitionType = 1;
		this.menuIndex = 0;
		this.mainMenuSelection = 0;
		this.soundCursor = 0;
		this.textLines = new String[100];
		this.textCharIndex = 0;
		this.textLineCount = 0;
		this.textPage = 0;
		this.linesPerPage = 6;
		this.helpText = "  我是一只小飞鱼，\n  飞在渺茫星际中。\n  吃小鱼，躲大鱼，\n  身手敏捷是关键。\n  星际导弹莫要碰，\n  超级食物可得吃。\n  多吃小鱼快升级，\n  空中霸王指日待。\n\n操作指南:\n      方向键控制小鱼上下左右移动，玩家可以吃体积比自己小的鱼，要躲避比体积比自己大的鱼和星际导弹，吃到一定量小鱼后，经验槽升满时就会升级，就可以吃更大的鱼了！另外，空中漂浮着三种形态各异的超级食物，吃到后可是会有惊喜的哦！\n服务电话：\n0000-1234567\n01234567890\n服务邮箱：\nservice@fishgame.example";
		this.aboutText = "      毫不迟疑，加入“星游俱乐部”，即刻获赠星游最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n\n手机网址：\nplay.fishgame.example\n互联网站：\nplay.fishgame.example\n最劲精品推介\n\n*王牌小兵系列*：\n正义之矛\n3D坦克大战\n3D机甲特勤\n3D特种精英\n731黑雾\n火星任务\n敌后武工队\n*坏企鹅系列*：\n3D光子隧道\n海洋之光\n七彩瀑传说\n泰坦尼克\n极地运动家\n太空骇客\n炼狱魔龙\n冰岛惊魂\n*抗日英雄谱*：\n白衣女侠\n地雷战\n*仙鼠系列*：\n出山\n田趣\n谗食\n*西游三部曲*：\n悟空传\n*双人对战*：\n楚汉争霸\n魔鬼教官\n*角色扮演*：\n魔龙传奇\n*恶搞游戏*：\n魔兔之月\n*益智游戏*：\n千里走单骑\n厦门麻将\n\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com\n\n*敬请期待*：\n水浒战纪\n俏食神\n密室逃脱\n绝地求生\n我的花园\n点秋香\n福州麻将\n3D坦克大战2\n银河爱情传说\n喋血双雄\n红包大作战\n天师伏魔录\n仙境传奇";
		this.tipTexts = new String[]{"  这是你可以吃的小鱼，吃到一定数量的鱼你就可以升级了。", "  这是体积比你大的鱼，会吃你，记得躲过。当你升级以后你就可以吃它们了。", "  这是星际导弹，被炸到会粉身碎骨，记得躲开。", "  这是无敌超级食物，吃到后会有无敌的效果哦！"};
		this.hintTexts = new String[]{"我是一只小飞鱼，", "飞在渺茫星际中。", "吃小鱼，躲大鱼。", "身手敏捷是关键。", "星际导弹莫要碰，", "超级食物可得吃。", "多吃小鱼快升级，", "空中霸王指日待。"};
		this.anyKeyPressed = 0;
		this.downHeld = 0;
		this.fireHeld = 0;
		this.upHeld = 0;
		this.leftHeld = 0;
		this.spareCounter = 0;
		this.rightHeld = 0;
		this.unusedCount = 0;
		this.key0Held = 0;
		this.key1Held = 0;
		this.key3Held = 0;
		this.key7Held = 0;
		this.key9Held = 0;
		this.upPressed = 0;
		this.leftPressed = 0;
		this.downPressed = 0;
		this.firePressed = 0;
		this.softKey1Pressed = 0;
		this.rightPressed = 0;
		this.softKey2Pressed = 0;
		this.key0Pressed = 0;
		this.key1Pressed = 0;
		this.key3Pressed = 0;
		this.key7Pressed = 0;
		this.key9Pressed = 0;
		this.scoreNames = new String[8];
		this.scoreValues = new int[8];
		this.frameTick = 0;
		this.stepCounter = 0;
		this.failed = false;
		this.resetPending = false;
		this.enteringName = false;
		this.unusedFlag = false;
		this.visible = true;
		this.paused = false;
		this.gameInProgress = false;
		this.failTextOn = false;
		this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.fontHeight = this.textFont.getHeight();
		this.debugEnabled = false;
		this.landscapeImage = null;
		this.waveImages = new Image[2];
		this.waveSpawns = new short[][]{{0, 0, 0}, {1, 150, 15}, {0, 105, 95}, {1, 28, 68}};
		this.waveSizes = new short[][]{{73, 49}, {55, 32}};
		this.logoHouse = null;
		this.logoTitle = null;
		this.logoPartA = null;
		this.logoPartB = null;
		this.logoPartC = null;
		this.year2005Image = null;
		this.menuPanel = null;
		this.menuPanelRight = null;
		this.menuText = null;
		this.menuStrip = null;
		this.arrowUpDown = null;
		this.soundListImage = null;
		this.soundCursorImage = null;
		this.rowSeparator = null;
		this.skyImages = new Image[2];
		this.skyOrder = new int[]{randomInt(2), randomInt(2), randomInt(2)};
		this.skyTileHeight = 104;
		this.skyOffsetY = 0;
		this.skyScrollSpeed = 1;
		this.cloudImages = new Image[3];
		this.cloudSpeed = 2;
		// Clouds start at a random x from 0 to -109 and at fixed bottom edges of 128 and 250.
		this.cloudPos = new int[][]{{1, -randomInt(screenHeight / 2), 128}, {2, -randomInt(screenHeight / 2), 250}};
		this.numberImage = null;
		this.failImage = null;
		this.foodImage = null;
		this.food2Image = null;
		this.effectWidth = 50;
		this.effectHeight = 40;
		this.burstOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
		this.frameIndex = 1;
		this.hudPanel = null;
		this.hudArrow = null;
		this.level = 2;
		this.levelProgress = 0;
		this.score = 0;
		this.advancing = false;
		this.transitioning = false;
		this.playerX = 0;
		this.playerY = 0;
		this.moveStepY = 5;
		this.moveStepX = 5;
		this.animTimer = 16;
		this.pendingEat = false;
		this.playerImages = new Image[5];
		this.playerImagesAlt = new Image[5];
		this.playerSizes = new int[][]{{17, 20}, {21, 30}, {25, 40}, {31, 50}, {38, 60}};
		this.playerHitBoxes = new int[][]{{4, 0, 9, 8}, {6, 0, 9, 9}, {7, 0, 11, 11}, {9, 0, 13, 16}, {11, 0, 16, 18}};
		this.attackBoxes = new int[][]{{4, 0, 9, 12}, {6, 0, 9, 17}, {6, 0, 12, 21}, {9, 0, 13, 33}, {11, 0, 16, 36}};
		this.levelGoals = new int[]{150, 350, 500, 1000};
		this.mapSpawnCounts = new short[5];
		// These lengths (28 + 4 x 20 bytes) must match the group table in the map resource,
		// because loadMapData reads exactly these many bytes.
		this.mapSpawnPatterns = new short[][]{new short[28], new short[20], new short[20], new short[20], new short[20]};
		this.mapData = new short[5][];
		this.specialSpawnData = new short[]{0, 80, 185, 16, 5, 151, 128, 101, 117, 112, 62, 37};
		this.popupLines = null;
		this.tipsPending = new int[]{1, 1, 1, 1};
		this.entities = new Vector();
		this.spawnIndex = 0;
		this.spawnOffset = 0;
		this.spawnCounter = 0;
		// spawnY starts at the screen height so that a sprite is placed with its bottom edge near
		// the top of the screen.
		this.spawnY = this.screenHeight;
		this.scrollStep = 2;
		this.enemyImages = new Image[9];
		this.enemyImagesAlt = new Image[2];
		this.enemySizes = new int[][]{{15, 15}, {25, 25}, {35, 35}, {45, 45}, {55, 55}, {17, 17}, {17, 17}, {19, 19}, {22, 54}};
		this.scoreTable = new int[]{10, 20, 30, 40, 50};
		this.enemyCollisionBoxes = new int[][]{{4, 9, 8, 6}, {8, 18, 8, 7}, {11, 28, 12, 7}, {18, 33, 14, 12}, {20, 40, 15, 14}, new int[0], new int[0], new int[0], {6, 37, 10, 15}};
		this.enemyHitBoxes = new int[][]{{4, 3, 8, 12}, {6, 7, 11, 18}, {11, 10, 12, 25}, {18, 14, 14, 31}, {18, 17, 19, 37}, {3, 2, 11, 13}, {3, 2, 11, 13}, {3, 3, 13, 13}};
		this.bobOffsets = new int[]{1, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5};
		this.frameOffsets = new int[]{0, 1, 2, 1};
		this.frameOffsetsAlt = new int[]{0, 0, 1, 1};
		this.fastScroll = 2;
		this.slowScroll = 2;
		this.phase = 0;
		this.effectTimer = 0;
		this.explodeImage = null;
		this.explodeWidth = 20;
		this.explodeHeight = 20;
		this.explodeFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
		// Explosion offsets from the player, grouped per level starting at explodeOffsetStart.
		this.explodeOffsets = new int[][]{{-3, 0}, {0, 0}, {5, 7}, {5, 0}, {10, 7}, {7, 17}, {8, 0}, {12, 5}, {13, 17}, {9, 30}, {8, 0}, {18, 3}, {11, 17}, {17, 26}, {15, 38}};
		this.explodeOffsetStart = new int[]{0, 1, 3, 6, 10};
		this.effectFrames = null;
		this.effectPending = false;
		this.eatenPending = false;
		this.pendingEntity = null;
		this.scorePopup = false;
		this.lastScore = 0;
		this.scorePopupTimer = 0;
		this.scorePopupPos = new int[]{0, 0};
		this.levelDown = false;
		this.buffState = new int[]{0, 0, 0};
		this.buffDuration = 128;
		this.invincibleState = new int[]{0, 0, 0};
		this.invincibleDuration = 128;
		this.turnThreshold = 30;
		this.tipText = "按“确定”键 跳过";
		this.mode = 1;
		this.popupShown = false;
		this.blinkCounter = 0;
		this.introShowing = 1;
		this.lineHeight = this.fontHeight + 2;
		// For example, with a 12-pixel font lineHeight is 14 and introY is 110 - 21 = 89, which
		// centres three lines.
		this.introY = this.screenHeight / 2 - 3 * this.lineHeight / 2;
		this.introOffset = 0;
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.display = display;
		this.loadCoreImages();
		this.loadScores();
		this.gameThread = new GameLoop(this, midlet);
		this.gameThread.start();
	}

	public void showDisplay() {
		this.display.setCurrent(this);
	}

	/**
	 * The images load in order inside one try, so a failure leaves that image and all later ones
	 * null.
	 */
	public void loadCoreImages() {
		try {
			this.pauseImage = Image.createImage("/pause.png");
			this.pauseOverlay = Image.createImage("/pause2.png");
			this.monternetLogo = Image.createImage("/monternet.png");
			this.mboxLogo = Image.createImage("/mbox.png");
			this.flashImage = Image.createImage("/flash.png");
			this.brandImage = Image.createImage("/xinreli.png");
			this.publisherLogo = Image.createImage("/simlife.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the splash images by name from the packed resource "/l" through decodeResource.
	 */
	public void loadSmallImages() {
		this.brandImage = loadEncodedImage("2", "/l");
		this.publisherLogo = loadEncodedImage("3", "/l");
		this.flashImage = loadEncodedImage("4", "/l");
		this.monternetLogo = loadEncodedImage("5", "/l");
		this.mboxLogo = loadEncodedImage("6", "/l");
	}

	/**
	 * The splash images are released first whatever the stage. Stages 8, 16, 22 and 29 then load
	 * menu images, sky images, game images or map data; any other stage only releases.
	 */
	public void loadStage(int stage) {
		this.releaseCoreImages();
		if (stage == 8) {
			this.loadAllMenuImages();
		} else if (stage == 16) {
			this.loadSkyImages();
		} else if (stage == 22) {
			this.loadGameImages();
		} else if (stage == 29) {
			this.loadMapData();
		}

	}

	public void releaseCoreImages() {
		this.monternetLogo = null;
		this.mboxLogo = null;
		this.flashImage = null;
		this.brandImage = null;
		this.publisherLogo = null;
	}

	/**
	 * The page can grow past the end here; drawTextLines pulls it back.
	 */
	public void pageUp() {
		if (this.textPage > 0) {
			--this.textPage;
		}

	}

	public void pageDown() {
		++this.textPage;
	}

	public void drawTextLines(Graphics g, int x, int y) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(7303023);
		if (this.textPage * this.linesPerPage > this.textLineCount) {
			this.textPage = this.textLineCount / this.linesPerPage;
		}

		for (int i = this.textPage * this.linesPerPage; i < (this.textPage + 1) * this.linesPerPage && i <= this.textLineCount; ++i) {
			g.drawString(this.textLines[i], x, y + (i - this.textPage * this.linesPerPage) * (this.fontHeight + 2), 20);
		}

	}

	/**
	 * Splits text into textLines: a newline ends a line, and a line also ends once its width goes
	 * over maxWidth - 10.
	 */
	public void wrapText(String rawText, int maxWidth) {
		for (int i = 0; i < this.textLines.length; ++i) {
			this.textLines[i] = "";
		}

		this.textCharIndex = 0;
		this.textLineCount = 0;

		while (this.textCharIndex < rawText.length()) {
			if (rawText.charAt(this.textCharIndex) == '\n') {
				++this.textLineCount;
			} else {
				this.textLines[this.textLineCount] = this.textLines[this.textLineCount] + rawText.charAt(this.textCharIndex);
				// The character that pushes the width over the limit stays on the current line, so
				// a line can exceed maxWidth - 10 by one character.
				if (this.textFont.stringWidth(this.textLines[this.textLineCount]) > maxWidth - 10) {
					++this.textLineCount;
					// A newline right after a forced wrap is skipped, so the wrap does not leave
					// an empty line.
					if (this.textCharIndex + 1 < rawText.length() && rawText.charAt(this.textCharIndex + 1) == '\n') {
						++this.textCharIndex;
					}
				}
			}

			++this.textCharIndex;
		}

		this.textPage = 0;
	}

	/**
	 * Draws nothing for a negative progress, otherwise a filled square of side 8, 16, 24 or 32,
	 * with progress capped at 3. Progress 2 gives radius 12, a 24x24 square centred on (cx, cy).
	 */
	void drawBurst(Graphics g, int cx, int cy, int progress) {
		if (progress >= 0) {
			if (progress > 3) {
				progress = 3;
			}

			int radius = (progress + 1) * 4;
			g.fillRect(cx - radius, cy - radius, radius * 2, radius * 2);
		}

	}

	/**
	 * With transitionStep rising, state 3 covers the screen and state 1 uncovers it. The patterns
	 * are built from transitionStep alone, so the caller's stepping sets the speed.
	 */
	public void drawTransition(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		int i;
		if (this.loadState == 3) {
			if (this.transitionType == 0) {
				for (i = 0; i < this.screenWidth / 8; ++i) {
					g.fillRect(i * 8, 0, this.transitionStep, this.screenHeight);
				}
			} else if (this.transitionType == 1) {
				for (i = 0; i < 7; ++i) {
					for (int j = 0; j < 7; ++j) {
						// Column i lags i steps behind, so the squares grow left to right. The 7x7
						// grid of 32-pixel cells (224 pixels) covers the whole screen.
						this.drawBurst(g, 16 + i * 32, 16 + j * 32, -i + this.transitionStep);
					}
				}
			} else if (this.transitionType == 2) {
				for (i = 0; i < this.transitionStep; ++i) {
					for (int j = 0; j < this.transitionStep; ++j) {
						// Square size is transitionStep - i - j, so squares appear first at the
						// top-left corner and spread along the diagonal.
						g.fillRoundRect((i << 4) - (this.transitionStep - i - j >> 1), (j << 4) - (this.transitionStep - i - j >> 1), this.transitionStep - i - j, this.transitionStep - i - j, 8, 8);
					}
				}
			}
		} else if (this.loadState == 2) {
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			String loadText = "载入中.....";
			this.drawOutlinedText(g, loadText, (this.screenWidth - this.textFont.stringWidth(loadText)) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
		} else if (this.loadState == 1) {
			if (this.transitionType == 0) {
				for (i = 0; i < this.screenWidth / 8; ++i) {
					g.fillRect(i * 8, 0, 8 - this.transitionStep, this.screenHeight);
				}
			} else if (this.transitionType == 1) {
				for (i = 0; i < 7; ++i) {
					for (int j = 0; j < 7; ++j) {
						// The reverse of the covering wipe: progress 3 + i - step shrinks each
						// square, starting with the left-hand columns.
						this.drawBurst(g, 16 + i * 32, 16 + j * 32, 3 + i - this.transitionStep);
					}
				}
			} else if (this.transitionType == 2) {
				for (i = 0; i < 33 - this.transitionStep; ++i) {
					for (int j = 0; j < 33 - this.transitionStep; ++j) {
						// Mirrors the covering pattern from the bottom-right corner, with 33 -
						// transitionStep as the shrinking size.
						g.fillRoundRect(this.screenWidth - (i << 4) - (33 - this.transitionStep - i - j >> 1), this.screenHeight - (j << 4) - (33 - this.transitionStep - i - j >> 1), 33 - this.transitionStep - i - j, 33 - this.transitionStep - i - j, 8, 8);
					}
				}
			}
		}

	}

	public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
		// an x of 999 centres the text horizontally
		if (x == 999) {
			x = (this.screenWidth - this.textFont.stringWidth(text)) / 2;
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The text is drawn four times, shifted one pixel in each direction, in the outline
		// colour, and then once on top in the text colour.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(textColor);
		g.drawString(text, x, y, 20);
	}

	public void drawText(Graphics g, String text, int x, int y) {
		this.drawOutlinedText(g, text, x, y, 0, 16777215);
	}

	/**
	 * Starts a new game at level 0 with the player centred near the bottom and all effects, buffs
	 * and sprites cleared. Only mode 0 picks a random map group; in mode 1 the spawn cursor keeps
	 * its values.
	 */
	public void resetLevel() {
		this.failed = false;
		this.resetPending = false;
		this.gameInProgress = true;
		this.paused = false;
		this.pendingEat = false;
		this.level = 0;
		this.levelProgress = 0;
		this.score = 0;
		this.playerX = (this.screenWidth - this.playerSizes[this.level][0]) / 2;
		this.playerY = 164;
		this.advancing = false;
		this.transitioning = false;
		this.resetTimer();
		this.setMoveStep(0);
		this.phase = 0;
		this.eatenPending = false;
		this.effectPending = false;
		this.effectTimer = 0;
		this.entities = new Vector();
		if (this.mode == 0) {
			this.resetSpawns();
		}

		this.scrollStep = 2;
		this.levelDown = false;

		int i;
		for (i = 0; i < this.invincibleState.length; ++i) {
			this.invincibleState[i] = 0;
		}

		for (i = 0; i < this.buffState.length; ++i) {
			this.buffState[i] = 0;
		}

		this.scorePopup = false;
		this.lastScore = 0;
		this.scorePopupTimer = 0;
		this.scorePopupPos = new int[]{0, 0};
	}

	/**
	 * Clears the screen unless loadState is 3. Draws the screen for gameState only when loadState
	 * is 0 or 1. Then the transition overlay, then the pause overlay during play.
	 */
	public void paint(Graphics g) {
		if (this.debugEnabled) {
			System.out.println("paintstart=" + this.gameState);
			Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println("Total Memory: " + totalMemory);
		}

		g.setFont(this.textFont);
		if (this.loadState != 3) {
			this.clearBackground(g);
		}

		if (this.loadState != 2 && this.loadState != 3) {
			if (this.gameState == -3) {
				this.drawTitleSplash(g);
			} else if (this.gameState == -2) {
				this.drawMboxScreen(g);
			} else if (this.gameState == -1) {
				this.drawSplashScreen(g);
			} else if (this.gameState == 0) {
				this.drawLoadingBar(g);
			} else if (this.gameState == 3) {
				this.drawMainMenu(g);
			} else if (this.gameState != 8 && this.gameState != 9) {
				if (this.gameState == 6) {
					this.drawEmptyScreen(g);
				} else if (this.gameState == 7) {
					this.drawEmptyPage(g);
				} else if (this.gameState == 10) {
					this.drawSettingsScreen(g);
					this.updateBackground();
				} else if (this.gameState == 11) {
					this.drawScoreboard(g);
					this.updateBackground();
				} else if (this.gameState == 1) {
					// Checked each tick before failing: once phase is non-zero and its effect
					// timer has run out, the game ends.
					if (!this.failed) {
						this.triggerFail(this.phase);
					}

					// The simulation stops while paused, while a tip is shown and after failing,
					// but the scene is still drawn.
					if (!this.paused && !this.popupShown && !this.failed) {
						this.updateScorePopup();
						if (this.introShowing == 1) {
							this.updateIntro();
						}

						// Runs every tick, so the slow buff's effect lasts exactly as long as
						// buffState[1]: speed 2 becomes 1 for sprites and for spawnY.
						this.setScrollSpeed(this.buffState[1], 2);
						this.updateBuffs();
						this.updateLevelChange();
						// checkCollisions must come before spawnEntities, which purges the sprites
						// it deactivated and inserts the eaten-effect copy on the same tick.
						this.checkCollisions();
						if (this.introShowing == 0) {
							this.spawnEntities();
						}

						this.updateDodgeAndChase();
						this.advanceAnimation();
						this.updateBackground();
						this.moveEntities();
						if (this.mode == 1) {
							this.checkTipsDone();
						}

						if (this.phase == 0) {
							this.updateBiteTimer();
						}

						if (this.phase == 1) {
							this.updateEatenTimer();
						}

						if (this.phase == 2) {
							this.updateEffect();
						}
					}

					this.drawGameScene(g);
					if (this.failed && this.failTextOn) {
						this.failTextOn = false;
					}
				}
			} else {
				this.drawTextScreen(g);
				this.updateBackground();
			}
		}

		if (this.loadState != 0) {
			this.drawTransition(g);
		}

		// Tiles a 32-pixel overlay 6x7 times (192x224, more than the screen) and centres the pause
		// image on top.
		if (this.paused && this.gameState == 1) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);

			for (int i = 0; i < 6; ++i) {
				for (int j = 0; j < 7; ++j) {
					g.drawImage(this.pauseOverlay, i * 32, j * 32, 20);
				}
			}

			g.drawImage(this.pauseImage, this.screenWidth / 2 - this.pauseImage.getWidth() / 2, this.screenHeight / 2 - this.pauseImage.getHeight() / 2, 20);
		}

		if (this.debugEnabled) {
			System.out.println("paintend");
		}

	}

	public void clearBackground(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16777215);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * The top 55 rows of the logo appear after step 10. The band of 40 rows below is revealed left
	 * to right, 10 pixels per step.
	 */
	public void drawTitleSplash(Graphics g) {
		g.setClip(0, (this.screenHeight - this.monternetLogo.getHeight()) / 2, this.screenWidth, 55);
		if (this.stepCounter > 10) {
			g.drawImage(this.monternetLogo, (this.screenWidth - this.monternetLogo.getWidth()) / 2, (this.screenHeight - this.monternetLogo.getHeight()) / 2, 20);
		}

		g.setClip((this.screenWidth - this.monternetLogo.getWidth()) / 2, (this.screenHeight - this.monternetLogo.getHeight()) / 2 + 55, this.stepCounter * 10, 40);
		g.drawImage(this.monternetLogo, (this.screenWidth - this.monternetLogo.getWidth()) / 2, (this.screenHeight - this.monternetLogo.getHeight()) / 2, 20);
	}

	public void drawMboxScreen(Graphics g) {
		g.drawImage(this.mboxLogo, (this.screenWidth - this.mboxLogo.getWidth()) / 2, (this.screenHeight - this.mboxLogo.getHeight()) / 2, 20);
	}

	public void drawSplashScreen(Graphics g) {
		g.setColor(14474460);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
		g.drawImage(this.publisherLogo, (this.screenWidth - this.publisherLogo.getWidth()) / 2, this.screenHeight - 30, 20);
		int logoY;
		int flashX;
		// The brand image slides down 16 pixels per step (0, 16, 32, 48, 64 for steps 0 to 4) and
		// then sits at 61.
		if (this.stepCounter < 5) {
			logoY = 64 - (4 - this.stepCounter) * 16;
		} else {
			logoY = 61;
		}

		g.drawImage(this.brandImage, (this.screenWidth - this.brandImage.getWidth()) / 2, logoY, 20);
		flashX = (this.screenWidth - this.brandImage.getWidth()) / 2 + 54;
		int flashY = 64;
		// Steps 6 to 12 show different 8x9 cells of the flash sheet in one window by shifting the
		// image by one cell width or height.
		if (this.stepCounter == 6) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX, flashY, 20);
		} else if (this.stepCounter == 7) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX - 8, flashY, 20);
		} else if (this.stepCounter == 8) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX, flashY - 9, 20);
		} else if (this.stepCounter == 9) {
			g.setClip(flashX, flashY - 1, 8, 11);
			g.drawImage(this.flashImage, flashX, flashY - 1 - 18, 20);
		} else if (this.stepCounter == 10) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX - 8, flashY - 9, 20);
		} else if (this.stepCounter == 11) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX - 8, flashY - 18, 20);
		} else if (this.stepCounter > 11) {
			g.setClip(flashX, flashY, 8, 9);
			g.drawImage(this.flashImage, flashX - 8, flashY - 27, 20);
		}

	}

	public void drawMainMenu(Graphics g) {
		int landscapeImageWidth = this.landscapeImage.getWidth();
		// Tiles the landscape horizontally with one extra copy so the last partial tile reaches
		// the right edge.
		int drawCount = this.screenWidth / landscapeImageWidth + 1;

		int i;
		for (i = 0; i < drawCount; ++i) {
			g.drawImage(this.landscapeImage, i * landscapeImageWidth, 0, 20);
		}

		for (i = 0; i < this.waveSpawns.length; ++i) {
			g.drawImage(this.waveImages[this.waveSpawns[i][0]], this.waveSpawns[i][1], this.waveSpawns[i][2], 20);
			this.waveSpawns[i][1] += 2;
			if (this.waveSpawns[i][1] >= this.screenWidth) {
				this.waveSpawns[i][1] = (short) (-this.waveSizes[this.waveSpawns[i][0]][0]);
			}
		}

		// Anchor 36 is bottom-left, so the house sits on the bottom edge. logoPartB (anchor 24,
		// top-right) and logoPartA (anchor 20) meet at the centre line.
		g.drawImage(this.logoHouse, 0, this.screenHeight, 36);
		g.drawImage(this.logoTitle, this.screenWidth / 2, 15, 17);
		i = this.screenHeight - this.logoHouse.getHeight() + 15;
		g.drawImage(this.logoPartB, this.screenWidth / 2, i, 24);
		g.drawImage(this.logoPartA, this.screenWidth / 2, i, 20);
		i += 5;
		int menuTextWidth = 53;
		int menuTextHeight = 14;
		g.setClip((this.screenWidth - menuTextWidth) / 2, i, menuTextWidth, menuTextHeight);
		// Indices above 2 map 2 lower. logoPartC stacks 14-px label rows. When gameInProgress is
		// set, index 0 shows row 6.
		int currentMenuIndex = this.menuIndex > 2 ? this.menuIndex - 2 : this.menuIndex;
		if (this.gameInProgress && currentMenuIndex == 0) {
			g.drawImage(this.logoPartC, (this.screenWidth - menuTextWidth) / 2, i - 6 * menuTextHeight, 20);
		} else {
			g.drawImage(this.logoPartC, (this.screenWidth - menuTextWidth) / 2, i - currentMenuIndex * menuTextHeight, 20);
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.year2005Image, (this.screenWidth - this.year2005Image.getWidth()) / 2, 200, 20);
	}

	/**
	 * Page 8 uses title row 1 and the other text page row 3. Up and down arrows blink on alternate
	 * frames while there are pages above or below.
	 */
	public void drawTextScreen(Graphics g) {
		if (this.gameState == 8) {
			this.drawBackground(g, 1);
		} else {
			this.drawBackground(g, 3);
		}

		this.drawTextLines(g, 26, 46);
		if (this.textPage > 0 && this.frameTick % 2 == 0) {
			g.setClip(85, 31, 7, 6);
			g.drawImage(this.arrowUpDown, 85, 31, 20);
		}

		if ((this.textPage + 1) * this.linesPerPage <= this.textLineCount && this.frameTick % 2 == 0) {
			g.setClip(85, 175, 7, 6);
			// The image is drawn at 170 but clipped from 175, so only the lower part of the arrow
			// sheet, the down arrow, shows.
			g.drawImage(this.arrowUpDown, 85, 170, 20);
		}

	}

	public void drawEmptyScreen(Graphics g) {
	}

	public void drawEmptyPage(Graphics g) {
	}

	public void drawSettingsScreen(Graphics g) {
		this.drawBackground(g, 0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		int xPos = (this.screenWidth - this.soundListImage.getWidth()) / 2;
		int yPos = 82;
		g.drawImage(this.soundListImage, xPos, yPos, 20);
		int edgeWidth = this.soundCursorImage.getWidth() / 2;
		int edgeHeight = this.soundCursorImage.getHeight();
		// soundCursorImage holds two halves side by side. The left half marks the left edge of the
		// list and the right half marks the right edge.
		if (this.soundCursor == 0) {
			g.setClip(xPos - 2, yPos - 2, edgeWidth, edgeHeight);
			g.drawImage(this.soundCursorImage, xPos - 2, yPos - 2, 20);
		} else {
			// The image is shifted so its right half lands in the clip at the list's right edge,
			// two pixels outside it.
			g.setClip(xPos + this.soundListImage.getWidth() - edgeWidth + 2, yPos - 2, edgeWidth, edgeHeight);
			g.drawImage(this.soundCursorImage, xPos + this.soundListImage.getWidth() - 2 * edgeWidth + 2, yPos - 2, 20);
		}

	}

	/**
	 * Page 0 shows entries 0 to 3 with a blinking down arrow; any other page shows entries 4 to 7
	 * with a blinking up arrow. Rows are fontHeight + 12 pixels apart.
	 */
	public void drawScoreboard(Graphics g) {
		this.drawBackground(g, 2);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(7303023);
		int nameX = 39;
		int scoreX = 115;
		int startY = 58;
		int spacing = this.fontHeight + 12;
		int row;
		if (this.textPage == 0) {
			for (row = 0; row < 4; ++row) {
				g.drawString(this.scoreNames[row], nameX, startY + row * spacing, 20);
				g.drawString(String.valueOf(this.scoreValues[row]), scoreX, startY + row * spacing, 20);
				g.drawImage(this.rowSeparator, (this.screenWidth - this.rowSeparator.getWidth()) / 2, startY + row * spacing + this.fontHeight, 20);
			}

			if (this.frameTick % 4 < 2) {
				g.setClip(85, 175, 7, 6);
				g.drawImage(this.arrowUpDown, 85, 170, 20);
			}
		} else {
			for (row = 4; row < 8; ++row) {
				g.drawString(this.scoreNames[row], nameX, startY + (row - 4) * spacing, 20);
				g.drawString(String.valueOf(this.scoreValues[row]), scoreX, startY + (row - 4) * spacing, 20);
				g.drawImage(this.rowSeparator, (this.screenWidth - this.rowSeparator.getWidth()) / 2, startY + (row - 4) * spacing + this.fontHeight, 20);
			}

			if (this.frameTick % 4 < 2) {
				g.setClip(85, 33, 7, 6);
				g.drawImage(this.arrowUpDown, 85, 33, 20);
			}
		}

	}

	public void drawPlaceholder(Graphics g) {
	}

	/**
	 * The bar is 52x7 and its fill is stepCounter pixels wide. A darker fill 3 pixels shorter goes
	 * on top: stepCounter 20 gives 20 and 17 pixels.
	 */
	public void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		String loadText = "载入中.....";
		int textX = (this.screenWidth - this.textFont.stringWidth(loadText)) / 2;
		int textY = (this.screenHeight - 15) / 2;
		this.drawOutlinedText(g, loadText, textX, textY, 38655, 15198183);
		int barX = textX - 2;
		int barY = textY + 20;
		Rect bar = new Rect(barX, barY, 52, 7);
		g.setColor(0);
		g.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 3, 3);
		g.setColor(15327986);
		g.fillRoundRect(bar.x + 1, bar.y + 1, bar.width - 2, bar.height - 2, 2, 2);
		g.setColor(8981214);
		g.fillRoundRect(bar.x + 2, bar.y + 2, this.stepCounter, 3, 2, 2);
		g.setColor(3770335);
		g.fillRoundRect(bar.x + 2, bar.y + 2, Math.max(this.stepCounter - 3, 0), 3, 2, 2);
	}

	/**
	 * Soft keys are tested first and set no other flag. For other keys the game action and the raw
	 * number-key code are checked separately, so a number key that the device maps to an action
	 * can set flags of both kinds.
	 */
	public void keyPressed(int keyCode) {
		this.anyKeyPressed = 1;
		if (keyCode == -6) {
			this.softKey1Pressed = 1;
		} else if (keyCode == -7) {
			this.softKey2Pressed = 1;
		} else {
			// Pressed flags last until clearKeyState. Held flags last until release.
			switch (this.getGameAction(keyCode)) {
				case Canvas.UP:
					this.upHeld = 1;
					this.upPressed = 1;
					break;
				case Canvas.LEFT:
					this.leftHeld = 1;
					this.leftPressed = 1;
					break;
				case Canvas.RIGHT:
					this.rightHeld = 1;
					this.rightPressed = 1;
					break;
				case Canvas.DOWN:
					this.downHeld = 1;
					this.downPressed = 1;
					break;
				case Canvas.FIRE:
					this.fireHeld = 1;
					this.firePressed = 1;
			}

			if (keyCode > 0) {
				switch (keyCode) {
					case Canvas.KEY_NUM0:
						this.key0Pressed = 1;
						this.key0Held = 1;
						break;
					case Canvas.KEY_NUM1:
						this.key1Pressed = 1;
						this.key1Held = 1;
						break;
					case Canvas.KEY_NUM3:
						this.key3Pressed = 1;
						this.key3Held = 1;
						break;
					case Canvas.KEY_NUM7:
						this.key7Pressed = 1;
						this.key7Held = 1;
						break;
					case Canvas.KEY_NUM9:
						this.key9Pressed = 1;
						this.key9Held = 1;
				}
			}
		}

	}

	/**
	 * Clears only Held flags: Pressed flags wait for clearKeyState, and soft keys have no Held
	 * flag.
	 */
	public void keyReleased(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case Canvas.UP:
				this.upHeld = 0;
				break;
			case Canvas.LEFT:
				this.leftHeld = 0;
				break;
			case Canvas.RIGHT:
				this.rightHeld = 0;
				break;
			case Canvas.DOWN:
				this.downHeld = 0;
				break;
			case Canvas.FIRE:
				this.fireHeld = 0;
		}

		if (keyCode > 0) {
			switch (keyCode) {
				case Canvas.KEY_NUM0:
					this.key0Held = 0;
					break;
				case Canvas.KEY_NUM1:
					this.key1Held = 0;
					break;
				case Canvas.KEY_NUM3:
					this.key3Held = 0;
					break;
				case Canvas.KEY_NUM7:
					this.key7Held = 0;
					break;
				case Canvas.KEY_NUM9:
					this.key9Held = 0;
			}
		}

	}

	/**
	 * Held flags are left alone, so a key still down keeps moving the player.
	 */
	public void clearKeyState() {
		this.anyKeyPressed = 0;
		this.upPressed = 0;
		this.leftPressed = 0;
		this.downPressed = 0;
		this.firePressed = 0;
		this.softKey1Pressed = 0;
		this.rightPressed = 0;
		this.softKey2Pressed = 0;
		this.key0Pressed = 0;
		this.key1Pressed = 0;
		this.key3Pressed = 0;
		this.key7Pressed = 0;
		this.key9Pressed = 0;
	}

	/**
	 * Coming back after name entry or after a failure restarts stepCounter and unpauses. Held
	 * flags are cleared so no key stays down from before the canvas was hidden.
	 */
	public void showNotify() {
		this.visible = true;
		if (this.enteringName) {
			this.enteringName = false;
			this.paused = false;
			this.stepCounter = 0;
		}

		if (this.failed) {
			this.stepCounter = 0;
			this.paused = false;
		}

		this.clearKeyState();
		this.upHeld = 0;
		this.leftHeld = 0;
		this.downHeld = 0;
		this.fireHeld = 0;
	}

	public void hideNotify() {
		this.pauseGame();
	}

	/**
	 * Pauses only during play, but stops the sound on every screen.
	 */
	public void pauseGame() {
		if (this.gameState == 1) {
			this.paused = true;
		}

		SoundPlayer.stopPlayer();
	}

	void loadScores() {
		int i;
		// Blank defaults come first, so a missing store or a failed read still leaves eight
		// entries to show.
		for (i = 0; i < this.scoreValues.length; ++i) {
			this.scoreValues[i] = 0;
			this.scoreNames[i] = "----";
		}

		try {
			RecordStore store = RecordStore.openRecordStore("WarriorFishsave", true);
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			// Reads the one record that saveScores writes. With none, 8 entries of 0 and "----"
			// remain. The layout must match saveScores.
			if (records.hasNextElement()) {
				int recordId = records.nextRecordId();
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
				DataInputStream in = new DataInputStream(bytes);

				for (int k = 0; k < this.scoreValues.length; ++k) {
					this.scoreValues[k] = in.readInt();
					this.scoreNames[k] = in.readUTF();
				}
			}

			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in loadData--" + e);
		}

	}

	/**
	 * Sorts before writing, so the stored record is always in rank order. Each entry is written as
	 * an int then a UTF string, the order loadScores reads.
	 */
	void saveScores() {
		this.sortScores();

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < this.scoreValues.length; ++i) {
				out.writeInt(this.scoreValues[i]);
				out.writeUTF(this.scoreNames[i]);
			}

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("WarriorFishsave", true);
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			records.reset();
			// Only one record is kept: the first is overwritten if it exists, otherwise one is
			// added.
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in storeData--" + e);
		}

	}

	/**
	 * Bubble sort, highest first. Only a strictly smaller value moves down, so equal scores keep
	 * their order.
	 */
	void sortScores() {
		for (int i = 0; i < this.scoreValues.length - 1; ++i) {
			for (int j = 0; j < this.scoreValues.length - 1 - i; ++j) {
				if (this.scoreValues[j] < this.scoreValues[j + 1]) {
					int value = this.scoreValues[j];
					String name = this.scoreNames[j];
					this.scoreValues[j] = this.scoreValues[j + 1];
					this.scoreNames[j] = this.scoreNames[j + 1];
					this.scoreValues[j + 1] = value;
					this.scoreNames[j + 1] = name;
				}
			}
		}

	}

	/**
	 * Reads a whole resource into a byte array. Image.createImage(1, 1).getClass() supplies a
	 * Class for getResourceAsStream in this static method, so the path must be absolute.
	 */
	public static byte[] readResource(String path) {
		InputStream resStream = Image.createImage(1, 1).getClass().getResourceAsStream(path);
		byte[] output = null;
		byte[] tempBuffer = new byte[1024];
		int totalRead = 0;
		int chunkCount = 0;
		int bytesReadLast;

		try {
			while ((bytesReadLast = resStream.read(tempBuffer, totalRead, 1024)) != -1) {
				output = new byte[tempBuffer.length];
				totalRead += bytesReadLast;
				System.arraycopy(tempBuffer, 0, output, 0, output.length);
				++chunkCount;
				// After k reads the buffer holds 1024 * (k + 1) bytes while at most 1024 * k are
				// filled, so the next 1024-byte read always has room.
				tempBuffer = new byte[1024 * (chunkCount + 1)];
				System.arraycopy(output, 0, tempBuffer, 0, output.length);
			}

			if (resStream != null) {
				resStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result is trimmed to the bytes actually read.
		byte[] finalData = new byte[totalRead];
		System.arraycopy(output, 0, finalData, 0, totalRead);
		return finalData;
	}

	static Image loadEncodedImage(String imageId, String resourcePath) {
		byte[] imgBytes = decodeResource(imageId, resourcePath);
		return Image.createImage(imgBytes, 0, imgBytes.length);
	}

	// Packed file: entry count, 2-byte data offset, then per entry a name and a 2-byte start offset.
	static byte[] decodeResource(String targetId, String resourcePath) {
		byte[] resultImg = null;
		byte[] resData = readResource(resourcePath);
		// The header is one count byte and a 2-byte big-endian offset of the data area, so name
		// entries start at byte 3.
		byte imageCount = resData[0];
		int pos = 3;
		int dataOffset = (resData[1] & 255) * 256 + (resData[2] & 255);
		boolean found = false;

		for (int i = 0; i < imageCount; ++i) {
			byte nameLen = resData[pos];
			++pos;
			byte[] tempBuffer = new byte[nameLen];
			System.arraycopy(resData, pos, tempBuffer, 0, nameLen);
			if ((new String(tempBuffer)).equals(targetId)) {
				pos += nameLen;
				found = true;
				break;
			}

			// Skips the name and its 2-byte offset to reach the next entry's length byte.
			pos += nameLen + 2;
		}

		if (found) {
			int offsetStart = (resData[pos] & 255) * 256 + (resData[pos + 1] & 255);
			// An entry ends where the next entry starts: that entry's length byte is at pos + 2
			// and its offset follows its name. For a one-character next name it is at pos + 4. So
			// every looked-up name needs an entry after it.
			int offsetEnd = (resData[pos + resData[pos + 2] + 3] & 255) * 256 + (resData[pos + resData[pos + 2] + 4] & 255);
			int imgLen = offsetEnd - offsetStart;
			resultImg = new byte[imgLen];
			// Entry offsets count from the start of the data area, hence the added dataOffset.
			System.arraycopy(resData, offsetStart + dataOffset, resultImg, 0, imgLen);
		}

		System.gc();
		return resultImg;
	}

	public void loadLogoImages() {
		try {
			this.landscapeImage = Image.createImage("/menu/LOGO-landi.png");
			this.waveImages[0] = Image.createImage("/menu/LOGO-yu1.png");
			this.waveImages[1] = Image.createImage("/menu/LOGO-yu2.png");
			this.logoHouse = Image.createImage("/menu/LOGO-fangzi.png");
			this.logoTitle = Image.createImage("/menu/LOGO-douyu.png");
			this.logoPartA = Image.createImage("/menu/LOGO-zik.png");
			this.logoPartB = Image.createImage("/menu/LOGO-zik2.png");
			this.logoPartC = Image.createImage("/menu/LOGO-zi.png");
			this.year2005Image = Image.createImage("/2005.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void loadMenuImages() {
		try {
			this.menuPanel = Image.createImage("/menu/jiemian-k.png");
			this.menuPanelRight = Image.createImage("/menu/jiemian-k2.png");
			this.menuText = Image.createImage("/menu/jiemian-zi.png");
			this.menuStrip = Image.createImage("/menu/jiemianxg-tui.png");
			this.arrowUpDown = Image.createImage("/updown.png");
			this.soundListImage = Image.createImage("/menu/jiemian-lb.png");
			this.soundCursorImage = Image.createImage("/menu/jiemian-llb.png");
			this.rowSeparator = Image.createImage("/menu/jiemian-hx.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the logo set of loadLogoImages and the screen set of loadMenuImages in one try, so a
	 * failure leaves all later images null.
	 */
	public void loadAllMenuImages() {
		try {
			this.landscapeImage = Image.createImage("/menu/LOGO-landi.png");
			this.waveImages[0] = Image.createImage("/menu/LOGO-yu1.png");
			this.waveImages[1] = Image.createImage("/menu/LOGO-yu2.png");
			this.logoHouse = Image.createImage("/menu/LOGO-fangzi.png");
			this.logoTitle = Image.createImage("/menu/LOGO-douyu.png");
			this.logoPartA = Image.createImage("/menu/LOGO-zik.png");
			this.logoPartB = Image.createImage("/menu/LOGO-zik2.png");
			this.logoPartC = Image.createImage("/menu/LOGO-zi.png");
			this.year2005Image = Image.createImage("/2005.png");
			this.menuPanel = Image.createImage("/menu/jiemian-k.png");
			this.menuPanelRight = Image.createImage("/menu/jiemian-k2.png");
			this.menuText = Image.createImage("/menu/jiemian-zi.png");
			this.menuStrip = Image.createImage("/menu/jiemianxg-tui.png");
			this.arrowUpDown = Image.createImage("/updown.png");
			this.soundListImage = Image.createImage("/menu/jiemian-lb.png");
			this.soundCursorImage = Image.createImage("/menu/jiemian-llb.png");
			this.rowSeparator = Image.createImage("/menu/jiemian-hx.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void loadSkyImages() {
		try {
			this.skyImages[0] = Image.createImage("/images/jiemian2.1.png");
			this.skyImages[1] = Image.createImage("/images/jiemian2.2.png");
			// One cloud picture fills all three slots, so every random cloud choice draws the same
			// image.
			this.cloudImages[2] = Image.createImage("/images/yun2.png");
			this.cloudImages[1] = this.cloudImages[2];
			this.cloudImages[0] = this.cloudImages[2];
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void loadGameImages() {
		try {
			this.numberImage = Image.createImage("/number.png");
			this.hudPanel = Image.createImage("/images/jiemian-kfs.png");
			this.hudArrow = Image.createImage("/images/jiemian-lkfs.png");

			byte[] data;
			int i;
			for (i = 0; i < 2; ++i) {
				// Kinds 0 and 1 are each decoded twice: once as read, and once after patchPalette
				// recolours the same byte array in place. The first decode must come before the
				// patch.
				data = this.readPackedResource("/images/enemy" + i + ".spn");
				this.enemyImages[i] = Image.createImage(data, 0, data.length);
				this.patchPalette(data, this.readPackedResource("/images/enemy" + i + "1.pal"));
				this.enemyImagesAlt[i] = Image.createImage(data, 0, data.length);
			}

			for (i = 2; i < 5; ++i) {
				this.enemyImages[i] = Image.createImage("/images/enemy" + i + ".png");
			}

			// Kind 5 is drawn from slot 6, so slot 5 gets no image.
			this.enemyImages[5] = null;
			this.enemyImages[6] = Image.createImage("/images/supply01.png");
			this.enemyImages[7] = Image.createImage("/images/supply2.png");
			this.enemyImages[8] = Image.createImage("/images/daodan.png");

			for (i = 0; i < 5; ++i) {
				// Each player level gets a normal and a recoloured sheet the same way; drawPlayer
				// alternates them while invincible.
				data = this.readPackedResource("/images/role" + i + ".spn");
				this.playerImages[i] = Image.createImage(data, 0, data.length);
				this.patchPalette(data, this.readPackedResource("/images/role" + i + "1.pal"));
				this.playerImagesAlt[i] = Image.createImage(data, 0, data.length);
			}

			System.gc();
			this.explodeImage = Image.createImage("/images/explode.png");
			this.foodImage = Image.createImage("/images/food.png");
			this.food2Image = Image.createImage("/images/food2.png");
			this.failImage = Image.createImage("/fail.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Layout: five shorts for mapSpawnCounts, one byte per group size in mapSpawnPatterns, then
	 * per level count x 3 bytes of {type, x, distance}.
	 */
	public void loadMapData() {
		try {
			DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/allin1.map"));

			int i;
			for (i = 0; i < this.mapSpawnCounts.length; ++i) {
				this.mapSpawnCounts[i] = input.readShort();
			}

			for (i = 0; i < this.mapSpawnPatterns.length; ++i) {
				for (int j = 0; j < this.mapSpawnPatterns[i].length; ++j) {
					this.mapSpawnPatterns[i][j] = (short) input.readUnsignedByte();
				}
			}

			for (i = 0; i < this.mapData.length; ++i) {
				this.mapData[i] = new short[this.mapSpawnCounts[i] * 3];

				for (int j = 0; j < this.mapData[i].length; ++j) {
					// One loop pass reads a whole triple: the two j++ here and the loop's ++j move
					// three places.
					this.mapData[i][j++] = (short) input.readUnsignedByte();
					this.mapData[i][j++] = (short) input.readUnsignedByte();
					this.mapData[i][j] = (short) input.readUnsignedByte();
				}
			}

			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws the current sheet frame clipped to the player's box. While invincible the recoloured
	 * sheet shows for two of every four ticks.
	 */
	public void drawPlayer(Graphics g) {
		int x = this.playerX;
		int y = this.playerY;
		int width = this.playerSizes[this.level][0];
		int height = this.playerSizes[this.level][1];
		Image[] characterImages;
		if (this.invincibleState[1] == 1) {
			if (this.invincibleState[2] % 4 < 2) {
				characterImages = this.playerImagesAlt;
			} else {
				characterImages = this.playerImages;
			}
		} else {
			characterImages = this.playerImages;
		}

		if (!this.advancing && !this.levelDown) {
			g.setClip(x, y, width, height);
			g.drawImage(characterImages[this.level], x - width * this.frameOffsets[this.frameIndex], y, 20);
		} else {
			int blink;
			int newWidth;
			int newHeight;
			int newX;
			int newY;
			if (this.advancing) {
				// Growing blinks: ticks where animTimer % 4 is 1 or 2 show the old size, the
				// others the next size centred on the old box. At animTimer 0 the player is moved
				// to that centred position.
				blink = this.animTimer % 4;
				if (blink != 1 && blink != 2) {
					newWidth = this.playerSizes[this.level + 1][0];
					newHeight = this.playerSizes[this.level + 1][1];
					newX = this.playerX - (newWidth - width) / 2;
					newY = this.playerY - (newHeight - height) / 2;
					g.setClip(newX, newY, newWidth, newHeight);
					g.drawImage(characterImages[this.level + 1], newX - newWidth * this.frameOffsets[this.frameIndex], newY, 20);
					if (this.animTimer == 0) {
						this.playerX = newX;
						this.playerY = newY;
					}
				} else {
					g.setClip(x, y, width, height);
					g.drawImage(characterImages[this.level], x - width * this.frameOffsets[this.frameIndex], y, 20);
				}
			} else {
				// Shrinking shows the old size when animTimer % 8 is 4 to 7 and the smaller size
				// otherwise, re-centred the same way.
				blink = this.animTimer % 8;
				if (blink > 3 && blink < 8) {
					g.setClip(x, y, width, height);
					g.drawImage(characterImages[this.level], x - width * this.frameOffsets[this.frameIndex], y, 20);
				} else {
					newWidth = this.playerSizes[this.level - 1][0];
					newHeight = this.playerSizes[this.level - 1][1];
					newX = this.playerX - (newWidth - width) / 2;
					newY = this.playerY - (newHeight - height) / 2;
					g.setClip(newX, newY, newWidth, newHeight);
					g.drawImage(characterImages[this.level - 1], newX - newWidth * this.frameOffsets[this.frameIndex], newY, 20);
					if (this.animTimer == 0) {
						this.playerX = newX;
						this.playerY = newY;
					}
				}
			}
		}

	}

	/**
	 * Called twice per frame: false for sprites under the player and true for those over it. The
	 * high nibble of type is the kind, the low nibble the motion.
	 */
	public void drawEntities(Graphics g, boolean drawBehindOrAbove) {
		for (int i = 0; i < this.entities.size(); ++i) {
			Sprite sprite = (Sprite) this.entities.elementAt(i);
			if (sprite.active) {
				byte kind = (byte) ((sprite.type & 240) >> 4);
				byte motion = (byte) (sprite.type & 15);
				boolean drawNow;
				if (this.mode == 0) {
					// In normal play, sprites that can hurt the player go over it and edible ones
					// and pickups go under. While invincible or transitioning all go under, and in
					// the tutorial all go over.
					if (this.invincibleState[1] != 1 && !this.transitioning) {
						if (drawBehindOrAbove) {
							drawNow = kind >= this.level + 1 && kind != 5 && kind != 6 && kind != 7;
						} else {
							drawNow = kind <= this.level || kind == 5 || kind == 6 || kind == 7;
						}
					} else {
						drawNow = !drawBehindOrAbove;
					}
				} else {
					drawNow = drawBehindOrAbove;
				}

				if (!drawNow) {
					continue;
				}

				short x = sprite.x;
				short y = sprite.y;
				int width = this.enemySizes[kind][0];
				int height = this.enemySizes[kind][1];
				// Adding kind and motion to the frame index makes sprites of different types
				// animate out of step.
				int animOffset = kind + (sprite.type & 15);
				// Sprite y is the bottom edge, so the clip begins height pixels above it and
				// images use anchor 36 (bottom-left).
				g.setClip(x, y - height, width, height);
				if (kind < 5) {
					if (kind < 2) {
						if (motion != 3) {
							g.drawImage(this.enemyImages[kind], x - width * this.frameOffsets[(this.frameIndex + animOffset) % this.frameOffsets.length], y, 36);
						} else if ((this.spawnY + animOffset) % 8 < 4) {
							g.drawImage(this.enemyImagesAlt[kind], x - width * this.frameOffsets[(this.frameIndex + animOffset) % this.frameOffsets.length], y, 36);
						} else {
							g.drawImage(this.enemyImages[kind], x - width * this.frameOffsets[(this.frameIndex + animOffset) % this.frameOffsets.length], y, 36);
						}
					} else {
						g.drawImage(this.enemyImages[kind], x - width * this.frameOffsets[(this.frameIndex + animOffset) % this.frameOffsets.length], y, 36);
					}
				} else if (kind < 8) {
					if (kind != 7 && kind != 6) {
						// Kind 5 uses the image in slot 6 with anchor 6 (vertical centre, left).
						g.drawImage(this.enemyImages[kind + 1], x - width * this.frameOffsetsAlt[(this.frameIndex + animOffset) % this.frameOffsetsAlt.length], y, 6);
					} else {
						g.drawImage(this.enemyImages[kind], x - width * this.frameOffsetsAlt[(this.frameIndex + animOffset) % this.frameOffsetsAlt.length], y, 36);
					}
				} else {
					g.drawImage(this.enemyImages[kind], x - width * this.frameOffsetsAlt[(this.frameIndex + animOffset) % this.frameOffsetsAlt.length], y, 36);
				}

				if (this.mode == 1) {
					// 9999 marks a sprite whose tutorial text is showing, 9998 one already explained
					if (sprite.frame == 9999 && this.tipsPending[this.spawnCounter / 3 - 1] == 0) {
						sprite.frame = 9998;
					}

					// The tip starts once the sprite's bottom edge is more than its own height
					// down the screen.
					if (sprite.y > this.enemySizes[kind][1] && sprite.frame == 0) {
						sprite.frame = 9999;
					}

					if (sprite.frame == 9999) {
						this.popupShown = true;
						g.setClip(0, 0, this.screenWidth, this.screenHeight);
						g.setColor(7303023);
						int textX = sprite.x;
						// Keeps a 130-pixel text block on screen: an x where x + 130 > 176 becomes
						// 36.
						if (textX + 130 > this.screenWidth) {
							textX = this.screenWidth - 140;
						}

						short textY = sprite.y;

						for (int line = 0; line < this.popupLines.length; ++line) {
							g.drawString(this.popupLines[line], textX, textY + line * (this.fontHeight + 2), 20);
						}

						if (this.blinkCounter % 8 < 4) {
							g.setClip(0, 0, this.screenWidth, this.screenHeight);
							g.setColor(255);
							g.drawString(this.tipText, this.screenWidth / 2, 120, 17);
						}

						++this.blinkCounter;
					}
				}
			}
		}

	}

	/**
	 * During play the layers go sky, intro, lower sprites, player, bite effect, upper sprites,
	 * then buff banners. After a death the player is replaced by the eaten or explosion effect.
	 * Score and HUD come last in both cases.
	 */
	public void drawGameScene(Graphics g) {
		this.drawSky(g);
		if (this.phase == 0) {
			if (this.introShowing == 1) {
				this.drawIntro(g);
			}

			this.drawEntities(g, false);
			this.drawPlayer(g);
			this.drawBiteEffect(g);
			if (this.mode == 1) {
				this.drawScorePopup(g);
			}

			this.drawEntities(g, true);
			if (this.mode == 0) {
				this.drawScorePopup(g);
			}

			// A banner shows during a buff's first 20 ticks: with a duration of 128 it shows while
			// 108 to 128 ticks remain.
			this.drawBanner(g, this.invincibleState, this.invincibleDuration - 20, "无  敌");
			this.drawBanner(g, this.buffState, this.buffDuration - 20, "缓  慢");
		} else {
			this.drawEntities(g, false);
			switch (this.phase) {
				case 1:
					this.drawEatenEffect(g);
					break;
				case 2:
					this.drawEffect(g);
			}

			this.drawEntities(g, true);
			if (this.failed) {
				this.drawFailMessage(g);
			}
		}

		this.drawNumber(g, this.score);
		this.drawHud(g);
	}

	/**
	 * Ends the game once a death effect has played out. It also switches to mode 0, so the
	 * tutorial does not run again, and sets stepCounter to 60 for drawFailMessage.
	 */
	public void triggerFail(int phase) {
		if (phase != 0 && this.effectTimer <= 0) {
			this.failed = true;
			this.mode = 0;
			this.stepCounter = 60;
			SoundPlayer.playOverMusic();
		}

	}

	public void drawHud(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.drawProgressBar(g);
		if (this.invincibleState[1] != 0) {
			this.drawBar(g, this.invincibleState, this.invincibleDuration);
		}

		if (this.buffState[1] != 0) {
			this.drawBar(g, this.buffState, this.buffDuration);
		}

		// Anchor 36 puts the panel on the bottom-left. The arrow (anchor 40, bottom-right) blinks
		// while either buff runs.
		g.drawImage(this.hudPanel, 0, this.screenHeight, 36);
		if (this.invincibleState[1] != 0 && this.invincibleState[2] % 8 < 4) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.hudArrow, this.screenWidth, this.screenHeight, 40);
		}

		if (this.buffState[1] != 0 && this.buffState[2] % 8 < 4) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.hudArrow, this.screenWidth, this.screenHeight, 40);
		}

		g.setClip(8, this.screenHeight - 10, 7, 10);
		// Shifts the digit sheet so the 7-pixel window at x 8 shows digit level + 1, one pixel
		// further right for levels above 0.
		g.drawImage(this.numberImage, 8 - (this.level + 1) * 7 + (this.level == 0 ? 0 : 1), this.screenHeight, 36);
	}

	/**
	 * Fill width is 49 * progress / goal, so 75 of 150 gives 24 pixels. While transitioning it
	 * measures against the next level's goal, and it is not drawn when there is no goal.
	 */
	public void drawProgressBar(Graphics g) {
		int goalIndex = this.transitioning ? this.level + 1 : this.level;
		if (goalIndex >= this.levelGoals.length) {
			return;
		}

		g.setColor(1900321);
		g.fillRect(71, this.screenHeight - 9, 49 * this.levelProgress / this.levelGoals[goalIndex], 2);
		g.setColor(65386);
		g.fillRect(71, this.screenHeight - 9 + 2, 49 * this.levelProgress / this.levelGoals[goalIndex], 2);
		g.setColor(50514);
		g.fillRect(71, this.screenHeight - 9 + 4, 49 * this.levelProgress / this.levelGoals[goalIndex], 1);
		g.fillRect(71 + 49 * this.levelProgress / this.levelGoals[goalIndex], this.screenHeight - 9, 2, 5);
	}

	/**
	 * The bar is 26 pixels at full duration and shrinks with the remaining ticks: 64 of 128 gives
	 * 13 pixels.
	 */
	public void drawBar(Graphics g, int[] state, int duration) {
		g.setColor(16446912);
		g.fillRect(142, this.screenHeight - 17, 26 * state[2] / duration, 6);
		g.setColor(16641869);
		g.fillRect(142, this.screenHeight - 17 + 6, 26 * state[2] / duration, 3);
		g.setColor(13745920);
		g.fillRect(142, this.screenHeight - 17 + 9, 26 * state[2] / duration, 3);
	}

	public void drawBanner(Graphics g, int[] state, int showThreshold, String label) {
		if (state[2] >= showThreshold) {
			this.drawText(g, label, 999, (this.screenHeight - this.fontHeight) / 2);
		}

	}

	/**
	 * Digit d sits at column d of a 7-pixel-wide sheet. Zero needs its own branch because the
	 * digit loop produces nothing for it.
	 */
	public void drawNumber(Graphics g, int number) {
		int x = 9;
		int y = 9;
		int digitWidth = 7;
		int digitHeight = 10;
		if (number == 0) {
			g.setClip(x, y, digitWidth, digitHeight);
			g.drawImage(this.numberImage, x, y, 20);
		} else {
			int lastDigit = 0;
			int[] digits = new int[]{-1, -1, -1, -1, -1, -1};

			int i;
			// Digits are collected lowest first, and the highest is drawn leftmost: for 305 the
			// array starts 5, 0, 3 with lastDigit 2, so 3 is at x 9 and 5 at x 23.
			for (i = number; i != 0; i /= 10) {
				digits[lastDigit++] = i % 10;
			}

			--lastDigit;

			for (i = digits.length - 1; i >= 0; --i) {
				if (digits[i] != -1) {
					g.setClip(x + (lastDigit - i) * digitWidth, y, digitWidth, digitHeight);
					g.drawImage(this.numberImage, x + (lastDigit - i) * digitWidth - digits[i] * digitWidth, y, 20);
				}
			}
		}

	}

	public void drawBackground(Graphics g, int menuBarIndex) {
		this.drawSky(g);
		g.drawImage(this.menuPanel, 0, 0, 20);
		g.drawImage(this.menuPanelRight, this.screenWidth, 0, 24);
		int textWidth = this.menuText.getWidth();
		// menuText stacks four title rows, and menuBarIndex picks one. menuStrip has two halves:
		// the top half goes left and the bottom half right.
		int textHeight = this.menuText.getHeight() / 4;
		g.setClip((this.screenWidth - textWidth) / 2, 0, textWidth, textHeight);
		g.drawImage(this.menuText, (this.screenWidth - textWidth) / 2, -menuBarIndex * textHeight, 20);
		int stripWidth = this.menuStrip.getWidth();
		int stripHeight = this.menuStrip.getHeight() / 2;
		g.setClip(26, 195, stripWidth, stripHeight);
		g.drawImage(this.menuStrip, 26, 195 - stripHeight, 20);
		g.setClip(122, 195, stripWidth, stripHeight);
		g.drawImage(this.menuStrip, 122, 195, 20);
	}

	public void drawSky(Graphics g) {
		this.drawSkyLayers(g);
		this.drawClouds(g);
	}

	public void drawSkyLayers(Graphics g) {
		for (int i = 0; i < this.skyOrder.length; ++i) {
			g.drawImage(this.skyImages[this.skyOrder[i]], 0, this.skyOffsetY + (2 - i) * this.skyTileHeight, 36);
		}

	}

	/**
	 * The fail image shows while stepCounter is 60 or less. At 56 it sets failTextOn, which paint
	 * clears after the frame.
	 */
	public void drawFailMessage(Graphics g) {
		if (this.stepCounter <= 60) {
			g.setClip(this.screenWidth / 2 - 52, this.screenHeight / 2 - 16, 103, 31);
			g.drawImage(this.failImage, this.screenWidth / 2 - 52, this.screenHeight / 2 - 16, 20);
			if (this.stepCounter == 56) {
				this.failTextOn = true;
			}
		}

	}

	public void drawClouds(Graphics g) {
		for (int i = 0; i < this.cloudPos.length; ++i) {
			g.drawImage(this.cloudImages[this.cloudPos[i][0]], this.cloudPos[i][1], this.cloudPos[i][2], 36);
		}

	}

	/**
	 * While effectTimer is above the number of explosions the player is still drawn, in sheet
	 * column 1. Each explosion counter advances once per draw and shows while it is 0 to 10, so a
	 * negative start delays it.
	 */
	public void drawEffect(Graphics g) {
		if (this.effectTimer > 0) {
			if (this.effectTimer > this.effectFrames.length) {
				g.setClip(this.playerX, this.playerY, this.playerSizes[this.level][0], this.playerSizes[this.level][1]);
				g.drawImage(this.playerImages[this.level], this.playerX - this.playerSizes[this.level][0], this.playerY, 20);
			}

			for (int i = 0; i < this.effectFrames.length; ++i) {
				if (this.effectFrames[i] >= 0 && this.effectFrames[i] <= this.explodeFrames.length) {
					int x = this.explodeOffsets[this.explodeOffsetStart[this.level] + i][0] + this.playerX;
					int y = this.explodeOffsets[this.explodeOffsetStart[this.level] + i][1] + this.playerY;
					g.setClip(x, y, this.explodeWidth, this.explodeHeight);
					g.drawImage(this.explodeImage, x - this.effectFrames[i] * this.explodeWidth, y, 20);
				}

				++this.effectFrames[i];
			}
		}

	}

	public void updateEffect() {
		if (this.effectPending) {
			// One explosion per offset. Level L has L+1 offsets, starting at
			// explodeOffsetStart[L] in explodeOffsets (0, 1, 3, 6, 10).
			this.effectFrames = new int[this.level + 1];
			int startFrame = 0;

			// each explosion starts one frame later than the previous one
			for (int i = 0; i < this.effectFrames.length; ++i) {
				this.effectFrames[i] = startFrame--;
			}

			this.effectTimer = this.level + this.explodeFrames.length;
			this.effectPending = false;
		}

		if (this.effectTimer > 0) {
			--this.effectTimer;
		}

	}

	/**
	 * Draws on the inserted copy at entities[0], at sheet column 7 - effectTimer - kind: kind 2
	 * with timer 3 shows column 2.
	 */
	public void drawEatenEffect(Graphics g) {
		if (this.effectTimer > 0) {
			Sprite sprite = (Sprite) this.entities.elementAt(0);
			byte kind = (byte) ((sprite.type & 240) >> 4);
			int x = sprite.x - (this.effectWidth - this.enemySizes[kind][0]) / 2 - (kind < 3 ? 3 : 0);
			int y = sprite.y - 3;
			g.setClip(x, y, this.effectWidth, this.effectHeight);
			g.drawImage(this.food2Image, x - this.effectWidth * (this.burstOffsets.length - 1 - this.effectTimer - kind), y, 20);
		}

	}

	public void updateEatenTimer() {
		if (this.eatenPending) {
			// Set to 4 and decremented on the same tick, so the effect draws at timers 3, 2 and 1.
			// At 0 triggerFail ends the game on the next tick.
			this.effectTimer = 4;
			this.eatenPending = false;
		}

		if (this.effectTimer > 0) {
			--this.effectTimer;
		}

	}

	/**
	 * Same sheet layout as the eaten effect, but shifted by level and placed over the player's
	 * head.
	 */
	public void drawBiteEffect(Graphics g) {
		if (this.effectTimer > 0) {
			int x = this.playerX - (this.effectWidth - this.playerSizes[this.level][0]) / 2 - 3;
			int y = this.playerY - this.effectHeight + 3;
			g.setClip(x, y, this.effectWidth, this.effectHeight);
			g.drawImage(this.foodImage, x - this.effectWidth * (this.burstOffsets.length - 1 - this.effectTimer - this.level), y, 20);
		}

	}

	public void updateBiteTimer() {
		if (this.pendingEat) {
			// Three visible frames, as in the eaten effect. Phase stays 0, so reaching 0 does not
			// end the game.
			this.effectTimer = 4;
			this.pendingEat = false;
		}

		if (this.effectTimer > 0) {
			--this.effectTimer;
		}

	}

	public void drawScorePopup(Graphics g) {
		if (this.scorePopupTimer > 0) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(255);
			// Shows "+ points" just above the hit-box corner where the catch happened.
			g.drawString("+ " + this.lastScore, this.scorePopupPos[0], this.scorePopupPos[1] - this.fontHeight, 20);
		}

	}

	public void updateScorePopup() {
		if (this.scorePopup) {
			// 6 then decremented at once, so the popup lasts five ticks.
			this.scorePopupTimer = 6;
			this.scorePopup = false;
		}

		if (this.scorePopupTimer > 0) {
			--this.scorePopupTimer;
		}

	}

	/**
	 * Line i sits i lineHeights above the first and everything moves down one pixel per tick.
	 * Anchor 33 places each line's bottom at lineY, and the clip keeps only the three-line window.
	 */
	public void drawIntro(Graphics g) {
		g.setClip(0, this.introY, this.screenWidth, 3 * this.lineHeight);

		for (int i = 0; i < this.hintTexts.length; ++i) {
			int lineY = this.introY - i * this.lineHeight + this.introOffset;
			if (lineY >= this.introY && lineY <= this.introY + 4 * this.lineHeight) {
				g.setColor(7303023);
				g.drawString(this.hintTexts[i], this.screenWidth / 2, lineY, 33);
			}
		}

		if (this.blinkCounter % 8 < 4) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(255);
			g.drawString(this.tipText, this.screenWidth / 2, 144, 17);
		}

	}

	/**
	 * Sprites larger than the player are tested with attackBoxes, edible ones and pickups with
	 * playerHitBoxes. Only phase 0 is checked, so nothing collides after a death.
	 */
	public void checkCollisions() {
		for (int i = 0; i < this.entities.size(); ++i) {
			Sprite sprite = (Sprite) this.entities.elementAt(i);
			if (sprite.active && this.phase == 0) {
				byte kind = (byte) ((sprite.type & 240) >> 4);
				int left;
				int top;
				int right;
				int bottom;
				int enemyLeft;
				int enemyTop;
				if (kind >= this.level + 1 && kind != 5 && kind != 6 && kind != 7) {
					if (this.invincibleState[1] != 1 && !this.transitioning) {
						left = this.playerX + this.attackBoxes[this.level][0];
						top = this.playerY + this.attackBoxes[this.level][1];
						right = left + this.attackBoxes[this.level][2];
						bottom = top + this.attackBoxes[this.level][3];
						enemyLeft = sprite.x + this.enemyCollisionBoxes[kind][0];
						enemyTop = sprite.y - this.enemySizes[kind][1] + this.enemyCollisionBoxes[kind][1];
						if (this.rectOverlap(left, top, right, bottom, enemyLeft, enemyTop, enemyLeft + this.enemyCollisionBoxes[kind][2], enemyTop + this.enemyCollisionBoxes[kind][3])) {
							// A missile (kind 8) starts the explosion; any other larger fish
							// starts the eaten effect.
							if (kind == 8) {
								this.phase = 2;
								this.effectPending = true;
								sprite.active = false;
							} else {
								this.phase = 1;
								this.eatenPending = true;
								// A copy of the eating fish is kept because the original is now
								// inactive and gets removed. spawnEntities runs before
								// updateEatenTimer in the same frame, so the copy is inserted once
								// at index 0, where drawEatenEffect reads it.
								this.pendingEntity = new Sprite(sprite.type, sprite.x, sprite.y);
								this.pendingEntity.frame = sprite.frame;
								sprite.active = false;
							}
						}
					}
				} else {
					// Edible sprites and pickups are removed on touch and start the bite effect.
					left = this.playerX + this.playerHitBoxes[this.level][0];
					top = this.playerY + this.playerHitBoxes[this.level][1];
					right = left + this.playerHitBoxes[this.level][2];
					bottom = top + this.playerHitBoxes[this.level][3];
					enemyLeft = sprite.x + this.enemyHitBoxes[kind][0];
					enemyTop = sprite.y - this.enemySizes[kind][1] + this.enemyHitBoxes[kind][1];
					if (this.rectOverlap(left, top, right, bottom, enemyLeft, enemyTop, enemyLeft + this.enemyHitBoxes[kind][2], enemyTop + this.enemyHitBoxes[kind][3])) {
						sprite.active = false;
						this.pendingEat = true;
						if (this.mode == 1) {
							switch (kind) {
								case 0:
									this.tipsPending[0] = 0;
									break;
								case 7:
									this.tipsPending[3] = 0;
							}
						}

						// Fish of kind 0 or 1 with motion 3 score as the next kind up: kind 1
						// gives 30 instead of 20.
						if (kind < this.level + 1) {
							byte motion = (byte) (sprite.type & 15);
							int points;
							if (kind < 2 && motion == 3) {
								points = this.scoreTable[kind + 1];
							} else {
								points = this.scoreTable[kind];
							}

							if (this.level < this.levelGoals.length) {
								this.levelProgress += points;
							}

							this.score += points;
							this.scorePopup = true;
							this.lastScore = points;
							this.scorePopupPos[0] = left;
							this.scorePopupPos[1] = top;
						} else {
							// Pickups: kind 5 drops a level (and resets progress) unless already
							// at 0, 6 starts the slow buff, 7 starts invincibility. Each returns,
							// ending the scan for this tick.
							if (kind == 5) {
								if (this.level > 0) {
									this.levelDown = true;
									this.levelProgress = 0;
								}

								return;
							}

							if (kind == 6) {
								this.buffState[0] = 1;
								return;
							}

							if (kind == 7) {
								this.invincibleState[0] = 1;
								return;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * The arguments are the left, top, right and bottom of two boxes, not widths. Boxes that only
	 * touch at an edge still count as overlapping.
	 */
	private boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return bx <= aw && by <= ah && bw >= ax && bh >= ay;
	}

	public void updateBackground() {
		this.updateSkyScroll();
		this.updateClouds();
	}

	public void updateSkyScroll() {
		// The equality test needs skyScrollSpeed to divide skyTileHeight: at 1 the tiles shift
		// every 104 ticks, and the new random tile enters at the top.
		this.skyOffsetY += this.skyScrollSpeed;
		if (this.skyOffsetY == this.skyTileHeight) {
			this.skyOrder[0] = this.skyOrder[1];
			this.skyOrder[1] = this.skyOrder[2];
			this.skyOrder[2] = this.randomInt(2);
			this.skyOffsetY = 0;
		}

	}

	public void updateClouds() {
		for (int i = 0; i < this.cloudPos.length; ++i) {
			this.cloudPos[i][2] += this.cloudSpeed;
			if (this.cloudPos[i][2] >= this.screenHeight + this.cloudImages[this.cloudPos[i][0]].getHeight()) {
				this.cloudPos[i][0] = this.randomInt(this.cloudImages.length);
				// A respawned cloud gets a new random image, its x is 88 minus a random part of
				// its width, and it restarts at y 0.
				this.cloudPos[i][1] = this.screenWidth / 2 - this.randomInt(this.cloudImages[this.cloudPos[i][0]].getWidth());
				this.cloudPos[i][2] = 0;
			}
		}

	}

	public void moveEntities() {
		for (int i = 0; i < this.entities.size(); ++i) {
			Sprite sprite = (Sprite) this.entities.elementAt(i);
			if (sprite.active) {
				byte kind = (byte) ((sprite.type & 240) >> 4);
				switch ((byte) (sprite.type & 15)) {
					// Motion 0 falls at fastScroll and, outside the tutorial, runs the dodge set
					// by updateDodgeAndChase. A frame of 45 pauses until 30 and then becomes 0. A
					// frame of 30 moves right for 10 ticks and stays at 20 (a frame of -30 moves
					// left the same way).
					case 0: {
						sprite.y += this.fastScroll;
						if (this.mode == 1) {
							break;
						}

						if (sprite.frame > this.turnThreshold) {
							sprite.frame--;
							if (sprite.frame == this.turnThreshold) {
								sprite.frame = 0;
							}
							break;
						}

						if (sprite.frame > this.turnThreshold * 2 / 3) {
							sprite.x += this.slowScroll;
							sprite.frame--;
						}

						if (sprite.frame < -this.turnThreshold * 2 / 3) {
							sprite.x -= this.slowScroll;
							sprite.frame++;
						}

						if (kind > this.level) {
							break;
						}

						// An edible fish past the left limit keeps moving left and off the screen.
						// For kind 0 at level 0 the limit is 4 + 8 - 4 - 5 = 3, so any x at -3 or
						// less.
						int leftLimit = this.enemyHitBoxes[kind][0] + this.enemyHitBoxes[kind][2] - this.playerHitBoxes[this.level][0] - 5;
						if (sprite.x <= -leftLimit) {
							sprite.x -= this.slowScroll;
						}

						int rightLimit = this.enemyHitBoxes[kind][0] + this.playerSizes[this.level][0] - this.playerHitBoxes[this.level][0] - this.playerHitBoxes[this.level][2];
						if (sprite.x >= this.screenWidth - rightLimit) {
							sprite.x += this.slowScroll;
						}
						break;
					}
					// Motion 1 falls twice as fast and dodges in the tutorial too, with edge
					// limits 3 pixels tighter.
					case 1: {
						sprite.y += this.fastScroll * 2;
						if (sprite.frame > this.turnThreshold) {
							sprite.frame--;
							if (sprite.frame == this.turnThreshold) {
								sprite.frame = 0;
							}
							break;
						}

						if (sprite.frame > this.turnThreshold * 2 / 3) {
							sprite.x += this.slowScroll;
							sprite.frame--;
						}

						if (sprite.frame < -this.turnThreshold * 2 / 3) {
							sprite.x -= this.slowScroll;
							sprite.frame++;
						}

						if (kind > this.level) {
							break;
						}

						int leftLimit = this.enemyHitBoxes[kind][0] + this.enemyHitBoxes[kind][2] - this.playerHitBoxes[this.level][0] - 3;
						if (sprite.x <= -leftLimit) {
							sprite.x -= this.slowScroll;
						}

						int rightLimit = this.enemyHitBoxes[kind][0] + this.playerSizes[this.level][0] - this.playerHitBoxes[this.level][0] - this.playerHitBoxes[this.level][2] - 3;
						if (sprite.x >= this.screenWidth - rightLimit) {
							sprite.x += this.slowScroll;
						}
						break;
					}
					case 2:
						this.moveSprite(sprite);
						break;
					case 3:
						// Motion 3 falls until the upper third (y below 73), then swerves. A
						// random sign picks direction, with 3 ticks per entry of bobOffsets (11 x
						// 3 = 33).
						if (sprite.y < this.screenHeight / 3) {
							sprite.y += this.fastScroll;
							break;
						}

						// pick a random swerve direction once the sprite reaches the upper third
						if (sprite.frame == 0) {
							if (this.randomInt(2) == 1) {
								sprite.frame = this.bobOffsets.length * 3;
							} else {
								sprite.frame = -this.bobOffsets.length * 3;
							}
						}

						if (sprite.frame > 0 && sprite.frame != 99) {
							sprite.frame--;
							// Early in a swerve y moves most and later x does: frame 32 reads
							// index 10, so x + 1 and y + 5, while frame 2 reads index 0, so x + 5
							// and y + 1. At 0 the frame becomes 99 or -99 and the sprite then
							// moves diagonally.
							sprite.x += this.bobOffsets[this.bobOffsets.length - 1 - Math.abs(sprite.frame / 3)];
							sprite.y += this.bobOffsets[Math.abs(sprite.frame / 3)];
							if (sprite.frame == 0) {
								sprite.frame = 99;
							}
							break;
						}

						if (sprite.frame < 0 && sprite.frame != -99) {
							sprite.frame++;
							sprite.x -= this.bobOffsets[this.bobOffsets.length - 1 - Math.abs(sprite.frame / 3)];
							sprite.y += this.bobOffsets[Math.abs(sprite.frame / 3)];
							if (sprite.frame == 0) {
								sprite.frame = -99;
							}
							break;
						}

						if (sprite.frame == 99) {
							sprite.y += this.fastScroll;
							sprite.x += this.slowScroll;
							break;
						}

						if (sprite.frame == -99) {
							sprite.y += this.fastScroll;
							sprite.x -= this.slowScroll;
						}
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Frame -1 or 1 is the direction, chosen first from which half of the screen the sprite is in.
	 * x moves 2 * slowScroll per tick and the direction flips at either edge.
	 */
	public void moveSprite(Sprite sp) {
		if (sp.frame == 0) {
			if (sp.x < this.screenWidth / 2) {
				sp.frame = -1;
			} else {
				sp.frame = 1;
			}
		}

		sp.x += this.slowScroll * 2 * sp.frame;
		sp.y += this.fastScroll;
		if (sp.x < 0) {
			sp.frame = 1;
		}

		int width = this.enemySizes[(sp.type & 240) >> 4][0];
		if (sp.x + width > this.screenWidth) {
			sp.frame = -1;
		}

	}

	/**
	 * First removes inactive sprites and those whose top is below the screen. At most one new
	 * sprite is then added per tick, once spawnY falls below the next triple's distance.
	 */
	public void spawnEntities() {
		int i = 0;

		while (i < this.entities.size()) {
			Sprite sprite = (Sprite) this.entities.elementAt(i);
			if (!sprite.active) {
				this.entities.removeElementAt(i);
				continue;
			}

			byte kind = (byte) ((sprite.type & 240) >> 4);
			if (sprite.y - this.enemySizes[kind][1] >= this.screenHeight) {
				this.entities.removeElementAt(i);
				continue;
			}

			++i;
		}

		// spawn records are triples: type, x, distance
		if (this.mode == 0) {
			int distanceIndex = this.spawnOffset + this.spawnCounter + 2;
			if (this.mapData[this.level][distanceIndex] > this.spawnY) {
				// y = spawnY - distance puts the bottom edge at or just above the top. With
				// scrollStep 2 and distance 185, spawnY goes 220, 218 and so on until 184, giving
				// y -1.
				Sprite sprite = new Sprite((byte) this.mapData[this.level][this.spawnOffset + this.spawnCounter++], this.mapData[this.level][this.spawnOffset + this.spawnCounter++], (short) (this.spawnY - this.mapData[this.level][this.spawnOffset + this.spawnCounter++]));
				this.entities.addElement(sprite);
			}

			// When a group's triples are used up, the next group starts. Wrapping to group 0
			// resets the offset, and spawnY returns to the screen height.
			if (this.spawnCounter / 3 == this.mapSpawnPatterns[this.level][this.spawnIndex]) {
				this.spawnIndex = ++this.spawnIndex % this.mapSpawnPatterns[this.level].length;
				this.spawnOffset = this.spawnIndex == 0 ? 0 : this.spawnOffset + this.spawnCounter;
				this.spawnCounter = 0;
				this.spawnY = this.screenHeight;
			}
		} else if (this.spawnCounter < this.specialSpawnData.length) {
			int distanceIndex = this.spawnOffset + this.spawnCounter + 2;
			// The tutorial has no groups: its four triples are used once, and each one loads its
			// tip text.
			if (this.specialSpawnData[distanceIndex] > this.spawnY) {
				Sprite sprite = new Sprite((byte) this.specialSpawnData[this.spawnOffset + this.spawnCounter++], this.specialSpawnData[this.spawnOffset + this.spawnCounter++], (short) (this.spawnY - this.specialSpawnData[this.spawnOffset + this.spawnCounter++]));
				this.entities.addElement(sprite);
				this.loadPopupText(sprite.type);
			}
		}

		if (this.eatenPending) {
			this.entities.insertElementAt(this.pendingEntity, 0);
		}

		// spawnY falls by scrollStep, so slowing the scroll also slows spawning.
		this.spawnY -= this.scrollStep;
	}

	public void advanceAnimation() {
		++this.frameIndex;
		this.frameIndex %= this.frameOffsets.length;
	}

	public void updateLevelChange() {
		if (this.advancing) {
			--this.animTimer;
			// The level changes only after the 16-tick timer has passed 0, so the frame drawn at 0
			// re-centres the player first. Spawns are re-rolled and the step set for the new level.
			if (this.animTimer >= 0) {
				return;
			}

			++this.level;
			this.resetTimer();
			this.resetSpawns();
			this.setMoveStep(this.level);
			this.transitioning = false;
			this.advancing = false;
		}

		// Shrinking follows the same 16-tick timing but leaves transitioning as it is.
		if (this.levelDown) {
			--this.animTimer;
			if (this.animTimer >= 0) {
				return;
			}

			--this.level;
			this.resetTimer();
			this.resetSpawns();
			this.setMoveStep(this.level);
			this.levelDown = false;
		}

	}

	public void updateBuffs() {
		this.tickBuff(this.buffState, this.buffDuration);
		this.tickBuff(this.invincibleState, this.invincibleDuration);
	}

	// state holds {trigger, active, remaining}
	public void tickBuff(int[] state, int duration) {
		// A trigger (re)starts the buff at full duration. The buff then counts down while active
		// and turns off when 0 remains, so a duration of 128 lasts 128 ticks.
		if (state[0] == 1) {
			state[0] = 0;
			state[1] = 1;
			state[2] = duration;
		}

		if (state[2] == 0) {
			state[1] = 0;
		}

		if (state[1] == 1) {
			state[2]--;
		}

	}

	/**
	 * The slow buff drops both sprite speeds from 2 to 1.
	 */
	public void updateSpeedByBuff() {
		if (this.buffState[1] == 0) {
			this.fastScroll = 2;
			this.slowScroll = 2;
		} else {
			this.fastScroll = 1;
			this.slowScroll = 1;
		}

	}

	/**
	 * Normal play only. An edible fish in the player's column, between 0 and 110 pixels above it
	 * and with frame 0, dodges. One time in three it sidesteps away from the player's side,
	 * otherwise it pauses with frame 45.
	 */
	public void updateDodgeAndChase() {
		if (this.mode == 1) {
			return;
		}

		for (int i = 0; i < this.entities.size(); ++i) {
			Sprite sprite = (Sprite) this.entities.elementAt(i);
			if (sprite.active && this.phase == 0 && (sprite.type & 15) <= 1) {
				byte kind = (byte) ((sprite.type & 240) >> 4);
				boolean inColumn;
				int ahead;
				int left;
				int top;
				int right;
				int bottom;
				int enemyLeft;
				if (kind < this.level + 1) {
					left = this.playerX + this.playerHitBoxes[this.level][0];
					top = this.playerY + this.playerHitBoxes[this.level][1];
					right = left + this.playerHitBoxes[this.level][2];
					bottom = top + this.playerHitBoxes[this.level][3];
					enemyLeft = sprite.x + this.enemyHitBoxes[kind][0];
					inColumn = this.rectOverlap(left, top, right, bottom, enemyLeft, 0, enemyLeft + this.enemyHitBoxes[kind][2], this.screenHeight);
					ahead = this.playerY - sprite.y > 0 && this.playerY - sprite.y < this.screenHeight / 2 ? 1 : 0;
					if (inColumn && ahead != 0 && sprite.frame == 0) {
						if (this.randomInt(3) == 1) {
							sprite.frame = this.turnThreshold * (enemyLeft >= left ? 1 : -1);
						} else {
							sprite.frame = this.turnThreshold * 3 / 2;
						}
					}
				} else if (kind < this.levelGoals.length + 1 && this.invincibleState[1] != 1 && !this.transitioning) {
					left = this.playerX + this.attackBoxes[this.level][0];
					top = this.playerY + this.attackBoxes[this.level][1];
					right = left + this.attackBoxes[this.level][2];
					bottom = top + this.attackBoxes[this.level][3];
					enemyLeft = sprite.x + this.enemyCollisionBoxes[kind][0];
					inColumn = this.rectOverlap(left, top, right, bottom, enemyLeft, 0, enemyLeft + this.enemyCollisionBoxes[kind][2], this.screenHeight);
					ahead = this.playerY - sprite.y > 0 && this.playerY - sprite.y < this.screenHeight / 2 ? 1 : 0;
					if (inColumn && ahead != 0) {
						sprite.y += this.fastScroll;
					}
				}
			}
		}

	}

	/**
	 * Prints the group sizes and spawn triples per level, with totals, to standard output.
	 */
	public void dumpData() {
		int total = 0;

		int i;
		for (i = 0; i < this.mapSpawnCounts.length; ++i) {
			total += this.mapSpawnCounts[i];
			System.out.print(this.mapSpawnCounts[i] + " ");
		}

		System.out.println("Total Number: " + total);
		total = 0;
		System.out.println();

		for (i = 0; i < this.mapSpawnPatterns.length; ++i) {
			for (int j = 0; j < this.mapSpawnPatterns[i].length; ++j) {
				System.out.print(this.mapSpawnPatterns[i][j] + " ");
				total += this.mapSpawnPatterns[i][j];
			}

			System.out.println("Total Number: " + total);
			total = 0;
		}

		System.out.println();

		for (i = 0; i < this.mapData.length; ++i) {
			for (int j = 0; j < this.mapData[i].length; ++j) {
				System.out.print(this.mapData[i][j++] + "&" + this.mapData[i][j++] + "&" + this.mapData[i][j] + " ");
			}

			System.out.println();
		}

	}

	public int randomInt(int range) {
		// Range 0 gives 0, otherwise a value from 0 to range - 1.
		return range == 0 ? 0 : Math.abs(this.random.nextInt()) % range;
	}

	public void resetTimer() {
		this.animTimer = 16;
	}

	/**
	 * Starts the map at a random group that is a multiple of 4 among the first 28, 20 or 16
	 * groups. The offset is 3 times the sum of earlier group sizes: at level 1 a roll of 2 gives
	 * group 8 and three times the size of groups 0 to 7.
	 */
	public void resetSpawns() {
		if (this.level == 0) {
			this.spawnIndex = 4 * this.randomInt(7);
		} else if (this.level == 1) {
			this.spawnIndex = 4 * this.randomInt(5);
		} else {
			this.spawnIndex = 4 * this.randomInt(4);
		}

		this.spawnOffset = 0;

		for (int i = 0; i < this.spawnIndex; ++i) {
			this.spawnOffset += this.mapSpawnPatterns[this.level][i];
		}

		this.spawnOffset *= 3;
		this.spawnCounter = 0;
		this.spawnY = this.screenHeight;
	}

	/**
	 * Levels 3 and 4 move 6 pixels per step, lower levels 5.
	 */
	public void setMoveStep(int level) {
		if (level < 3) {
			this.moveStepY = 5;
			this.moveStepX = 5;
		} else {
			this.moveStepY = 6;
			this.moveStepX = 6;
		}

	}

	/**
	 * Speed 4 when counter % 4 is 2 or 3, otherwise 2.
	 */
	public void setSpeedByTime(int beatLike, int counter) {
		if (counter % 4 != 0 && counter % 4 != 1) {
			this.setScrollSpeed(beatLike, 4);
		} else {
			this.setScrollSpeed(beatLike, 2);
		}

	}

	/**
	 * Type 1 (the slow buff) halves the given speed. scrollStep also changes, since it sets how
	 * fast spawnY counts down.
	 */
	public void setScrollSpeed(int type, int speed) {
		if (type == 1) {
			this.fastScroll = this.slowScroll = speed / 2;
			this.scrollStep = speed / 2;
		} else {
			this.slowScroll = speed;
			this.fastScroll = speed;
			this.scrollStep = speed;
		}

	}

	/**
	 * Defaults to the tutorial when nothing is stored or the read fails. Otherwise it reads the
	 * single int that saveSymbolSetting writes.
	 */
	public void loadSymbolSetting() {
		this.mode = 1;

		try {
			RecordStore store = RecordStore.openRecordStore("WarriorFishSymbol", true);
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			if (records.hasPreviousElement()) {
				int recordId = records.previousRecordId();
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
				this.mode = new DataInputStream(bytes).readInt();
			}

			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in loadSymbol--" + e);
		}

	}

	/**
	 * Keeps one record holding the mode as an int, overwriting the first record if there is one.
	 */
	public void saveSymbolSetting() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(this.mode);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("WarriorFishSymbol", true);
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			records.reset();
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in storeSymbol--" + e);
		}

	}

	/**
	 * Matches the tutorial sprite types from specialSpawnData: 0 and 16 are the small and large
	 * fish, 112 the pickup, and anything else gets the missile text.
	 */
	public void loadPopupText(byte index) {
		if (index == 0) {
			this.wrapText(this.tipTexts[0], 130);
		} else if (index == 16) {
			this.wrapText(this.tipTexts[1], 130);
		} else if (index == 112) {
			this.wrapText(this.tipTexts[3], 130);
		} else {
			this.wrapText(this.tipTexts[2], 130);
		}

		// textLineCount is the index of the last line, hence the + 1.
		this.popupLines = new String[this.textLineCount + 1];

		for (int i = 0; i < this.textLineCount + 1; ++i) {
			this.popupLines[i] = this.textLines[i];
		}

	}

	/**
	 * Once every tip is cleared, play moves to normal mode and starts at a random map group.
	 */
	public void checkTipsDone() {
		for (int i = 0; i < this.tipsPending.length; ++i) {
			if (this.tipsPending[i] == 1) {
				return;
			}
		}

		this.mode = 0;
		this.resetSpawns();
	}

	public void updateIntro() {
		++this.introOffset;
		++this.blinkCounter;
		// The intro ends after (8 + 2) line heights, when the last verse line has passed the
		// window.
		if (this.introOffset == (this.hintTexts.length + 2) * this.lineHeight) {
			this.introShowing = 0;
		}

	}

	// resource starts with a 4-byte big-endian length followed by the data
	public byte[] readPackedResource(String fileName) {
		InputStream resStream = this.getClass().getResourceAsStream(fileName);
		byte[] output = null;
		int fileSize = 0;
		int numBytesRead = 0;

		try {
			byte[] headerBuffer = new byte[4];
			// The first four bytes give the length, and the loop keeps reading until that many
			// bytes are in.
			resStream.read(headerBuffer);

			for (int i = 0; i < 4; ++i) {
				fileSize = fileSize * 256 + (headerBuffer[i] & 255);
			}

			output = new byte[fileSize];

			while (numBytesRead < fileSize) {
				numBytesRead += resStream.read(output, numBytesRead, fileSize - numBytesRead);
			}

			resStream.close();
		} catch (Exception e) {
			System.out.println("eeeeeeeee");
		}

		return output;
	}

	// walks the PNG chunks and overwrites the PLTE chunk data with the given palette
	public void patchPalette(byte[] imageData, byte[] paletteData) {
		// Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC. The palette file's first 8 bytes are skipped and the rest is copied
		// over the PLTE data.
		int pos = 8;
		int chunkLength = 0;

		while (true) {
			for (int i = 0; i < 4; ++i) {
				chunkLength = chunkLength * 256 + (imageData[pos++] & 255);
			}

			if (imageData[pos] == 'P' && imageData[pos + 1] == 'L' && imageData[pos + 2] == 'T' && imageData[pos + 3] == 'E') {
				pos += 4;

				for (int j = 8; j < paletteData.length; ++j) {
					imageData[pos++] = paletteData[j];
				}

				return;
			}

			pos += 4;
			pos += chunkLength;
			pos += 4;
		}
	}
}
