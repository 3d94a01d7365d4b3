package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Global game state, constants and sprite tables.
 */
public final class GameState {

    // ---- Centered offset constants ----
    public static final int centerOffsetX = (MainScreen.screenWidth - 168) / 2;
    /**
     * Offsets that center a 168x171 play area on the screen, with the vertical one raised a
     * further 6 pixels; with the default 176x204 screen that gives 4 and 10.
     */
    public static final int centerOffsetY = (MainScreen.screenHeight - 171) / 2 - 6;

    static Random random = new Random();
    /**
     * The four dart and path offset groups below are read-only coordinate tweaks; all values are
     * zero or negative.
     */
    static int[] dartOffsetsA = new int[]{-3, -6};
    static int[] dartOffsetsB = new int[]{-2, -3};
    static int[] pathOffsetsA = new int[]{0, -8, -13, -20, -18, -23, -13, -6};
    public static int screenId;
    public static SpriteFrame[] towerTypes;
    public static SpriteFrame[] bloonTypes;
    public static SpriteFrame[] roundBloons;
    public static SpriteFrame[] upgradeTypes;
    public static SpriteFrame[] heroTypes;
    public static SpriteFrame[] mapTypes;
    public static byte maxTowers = 100;
    /**
     * Horizontal position of the sliding banner text; it starts at the right screen edge and is
     * moved left each tick while a message scrolls.
     */
    public static int baseX = MainScreen.screenWidth;
    static int minX = -3;
    static int minY = -5;
    public static boolean showHud = false;
    public static boolean isDemo = false;
    public static int coins = 0;
    public static boolean inMenu = false;
    static int colorLayerA = 5898240;
    static int colorLayerB = 11796480;
    static int colorLayerC = 17694720;
    static int colorLayerD = 23592960;
    static int colorLayerSmall = 131072;
    static int colorLayerAlt = 11796480;
    static int lifeBonus;
    static int timerTicks;

    static boolean soundPlaying;
    static boolean subscribed;
    static Vector towers = new Vector();
    static Vector bloons = new Vector();
    static Vector projectiles = new Vector();
    static boolean hudHidden = false;

    /**
     * The four wave tables are indexed together by wave, so each must keep exactly 19 entries.
     */
    static final byte[] waveSizes = new byte[]{3, 3, 6, 6, 8, 9, 10, 11, 12, 13, 13, 15, 15, 16, 16, 17, 17, 17, 16};
    /**
     * Here -1 appears to mark a slot with no entry for that wave.
     */
    static final byte waveTypeA[] = { 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3 };
    static final byte waveTypeB[] = { 1, 0, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Delays shrink from 12 to 0 so later waves spawn faster.
     */
    static final byte[] waveDelays = new byte[]{12, 13, 12, 12, 11, 11, 10, 9, 8, 8, 7, 6, 5, 4, 3, 3, 2, 1, 0};

    /**
     * Upgrade and sell tables are parallel, 7 entries each, one per type index.
     */
    static final byte[] upgradeCosts = new byte[]{11, 2, 3, 10, 10, 9, 10};
    static final byte[] sellCosts = new byte[]{7, 12, 6, 2, 9, 13, 8};

    /**
     * The four hero stat rows are parallel, 7 entries each.
     */
    static final byte heroStatsA[] = { -10, 0, 9, 11, 0, -8, -9 };
    static final byte heroStatsB[] = { -6, -11, -6, 6, 10, 5, -3 };
    static final byte heroStatsC[] = { 10, 11, -2, -10, -9, 2, 10 };
    static final byte heroStatsD[] = { -6, 8, 13, 6, -8, -12, -7 };

    static int frame;
    static int tick;
    static int phase;
    static int stage;
    static int ballFrame;
    static int ballTransform;
    static int speedLevel = 7;
    public static int difficulty = 0;
    public static int maxLevel = 9;
    public static boolean soundOn = false;
    static long elapsedMillis = 0L;
    public static int animFrame = 0;
    public static boolean tutorialActive;
    static boolean bossActive = false;
    public static int waveIndex = 0;
    public static boolean placingTower = false;
    public static boolean gameEnded = false;
    public static boolean tapReady = false;
    static final int maskA = 11796480;
    static final int maskB = 65536;

    /**
     * 655360 bytes is 640 KB.
     */
    static final int maxMemory = 655360;
    public static int gameMode = 1;
    public static SpriteFrame[] menuItemsA;
    public static SpriteFrame[] menuItemsB;
    public static SpriteFrame[] menuItemsC;
    public static SpriteFrame[] menuItemsD;
    public static SpriteFrame[] menuItemsE;
    public static SpriteFrame[] menuItemsF;
    /**
     * Starting money and lives are both 3500.
     */
    public static int startMoney = 3500;
    public static int startLives = 3500;
    public static int maxScore = 2000;
    public static int reloadTicks = 30;

    static int[] pathOffsetsB = new int[]{0, -7, -30, -42, -32, -29, -23, -7};
    static int[] pathOffsetsC = new int[]{-8, -10, -12, -13};
    static int[] pathOffsetsD = new int[]{-2, -2, -3, -5};
    static int[] pathOffsetsE = new int[]{-4};
    static int[] pathOffsetsF = new int[]{-4};
    static int[] pathOffsetsG = new int[]{-14};
    static int[] pathOffsetsH = new int[]{-9};
    static int[] pathOffsetsI = new int[]{-2, -5, -9, -13, -16, -19};
    static int[] pathOffsetsJ = new int[]{0, -4, -7, -11, -15, -17};
    static int[] pathOffsetsK = new int[]{-9};
    static int[] pathOffsetsL = new int[]{-5};

    public static int[] priceTableA;
    public static int[] priceTableB;
    public static int[] priceTableC;
    public static int[] priceTableD;
    public static int tickCount = 0;
    public static boolean canPlay = false;
    public static Image backgroundImage;
    public static SpriteFrame[] menuItems;
    public static int startingHeroes = 5;
}
