/*
 * Shared, all-static game state: layout offsets computed from the screen size, sprite-frame
 * arrays, phase flags (title, intro, menu, level complete, game over), score and ball fields, and
 * per-frame pixel offset tables. The class has no methods; other classes read and write these
 * fields directly, so a value set on one screen stays visible to the next until some code
 * overwrites it. Angle constants are whole degrees scaled by 65536, so angle90 is 90 × 65536 =
 * 5898240 and each step up adds exactly that amount.
 */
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
     * Both offsets are fixed when this class is first initialized, from the sizes MainScreen holds
     * then: with 176×204, X is (176 − 168) / 2 = 4 and Y is (204 − 171) / 2 − 6 = 16 − 6 = 10.
     */
    public static final int centerOffsetY = (MainScreen.screenHeight - 171) / 2 - 6;

    /**
     * One generator shared by every user of this class, created once at class initialization.
     */
    static Random random = new Random();
    /**
     * The pop offset tables (x/y pairs per tile type, read by Enemy.render) are read-only pixel
     * tweaks; all values are zero or negative.
     */
    static int[] popOffsetsX = new int[]{-3, -6};
    static int[] popOffsetsY = new int[]{-2, -3};
    /**
     * Pairs with pop5OffsetsY further down; both hold 8 entries, one per frame, and must stay the
     * same length.
     */
    static int[] pop5OffsetsX = new int[]{0, -8, -13, -20, -18, -23, -13, -6};
    public static int levelId;
    public static SpriteFrame[] tileSprites;
    public static SpriteFrame[] arrowSprites;
    public static SpriteFrame[] ballSprites;
    public static SpriteFrame[] popSprites;
    public static SpriteFrame[] trailSprites;
    public static SpriteFrame[] mapTypes;
    public static byte animStepMillis = 100;
    /**
     * Starts at the screen width, so a banner placed by baseX begins at the right edge;
     * MainScreen.update moves it left 5 pixels per update on game over and 10 per update on the
     * title.
     */
    public static int baseX = MainScreen.screenWidth;
    static int originOffsetX = -3;
    static int originOffsetY = -5;
    public static boolean multiBallInPlay = false;
    public static boolean multiBallArmed = false;
    public static int score = 0;
    public static boolean inMenu = false;
    static int angle90 = 5898240;
    static int angle180 = 11796480;
    static int angle270 = 17694720;
    static int angle360 = 23592960;
    /**
     * 2 × 65536, on the same scale as the angle constants.
     */
    static int fixedTwo = 131072;
    static int gravityHeading = angle180;
    static int lifeBonus;
    static int shotsUsed;

    static boolean gameOver;
    static boolean levelComplete;
    static Vector sparks = new Vector();
    static Vector bombs = new Vector();
    static Vector queuedTiles = new Vector();
    static boolean awaitingShot = false;

    /**
     * The ball and arrow offset tables are indexed together by the heading's 5-degree step, so
     * each must keep exactly 19 entries.
     */
    static final byte[] ballOffsetsX = new byte[]{3, 3, 6, 6, 8, 9, 10, 11, 12, 13, 13, 15, 15, 16, 16, 17, 17, 17, 16};
    static final byte ballOffsetsY[] = { 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3 };
    static final byte arrowOffsetsX[] = { 1, 0, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static final byte[] arrowOffsetsY = new byte[]{12, 13, 12, 12, 11, 11, 10, 9, 8, 8, 7, 6, 5, 4, 3, 3, 2, 1, 0};

    /**
     * The trail offset tables are parallel, 7 entries each, one per trail frame.
     */
    static final byte[] trailOffsetsX = new byte[]{11, 2, 3, 10, 10, 9, 10};
    static final byte[] trailOffsetsY = new byte[]{7, 12, 6, 2, 9, 13, 8};

    /**
     * The side-path offset tables are parallel, 7 entries each.
     */
    static final byte sidePath1OffsetsX[] = { -10, 0, 9, 11, 0, -8, -9 };
    static final byte sidePath1OffsetsY[] = { -6, -11, -6, 6, 10, 5, -3 };
    static final byte sidePath2OffsetsX[] = { 10, 11, -2, -10, -9, 2, 10 };
    static final byte sidePath2OffsetsY[] = { -6, 8, 13, 6, -8, -12, -7 };

    static int tilesBroken;
    static int tick;
    static int ballX;
    static int ballY;
    static int ballFrame;
    static int ballTransform;
    static int aimExtra = 7;
    public static int shakeCount = 0;
    public static int shakeLength = 9;
    public static boolean shaking = false;
    static long lastRotateTime = 0L;
    public static int animFrame = 0;
    public static boolean arcArmed;
    static boolean showingTitle = false;
    public static int introStep = 0;
    public static boolean keyHeld = false;
    public static boolean introRunning = false;
    public static boolean selectHeld = false;
    /**
     * bombHeading has the same value as angle180, and bombAcceleration is 1 × 65536 on that scale.
     */
    static final int bombHeading = 11796480;
    static final int bombAcceleration = 65536;

    static final int maxMemory = 655360;
    public static int unlockedLevels = 1;
    public static SpriteFrame[] textFont;
    public static SpriteFrame[] transitionSprites;
    public static SpriteFrame[] softKeyIcons;
    public static SpriteFrame[] hudSprites;
    public static SpriteFrame[] cloudSprites;
    public static SpriteFrame[] pageFont;
    /**
     * The logo and the splash screen each show for 3500 ms.
     */
    public static int splashMillis = 3500;
    public static int logoMillis = 3500;
    public static int pulseMillis = 2000;
    public static int bobDelay = 30;

    /**
     * Each X table here has a Y partner of the same length (pop5 8 entries, popJ 4, pop6 6, pop3,
     * pop9 and pop8 one each); a frame index past that length is out of bounds.
     */
    static int[] pop5OffsetsY = new int[]{0, -7, -30, -42, -32, -29, -23, -7};
    static int[] popJOffsetsX = new int[]{-8, -10, -12, -13};
    static int[] popJOffsetsY = new int[]{-2, -2, -3, -5};
    static int[] pop3OffsetsX = new int[]{-4};
    static int[] pop3OffsetsY = new int[]{-4};
    static int[] pop9OffsetsX = new int[]{-14};
    static int[] pop9OffsetsY = new int[]{-9};
    static int[] pop6OffsetsX = new int[]{-2, -5, -9, -13, -16, -19};
    static int[] pop6OffsetsY = new int[]{0, -4, -7, -11, -15, -17};
    static int[] pop8OffsetsX = new int[]{-9};
    static int[] pop8OffsetsY = new int[]{-5};

    /**
     * Left null here; the cloud and scenery arrays must be assigned before anything indexes them.
     */
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] sceneryX;
    public static int[] sceneryY;
    /**
     * MainScreen.update zeroes both pendingScore and score when the demo ends at its last level.
     */
    public static int pendingScore = 0;
    public static boolean cheatsEnabled = false;
    public static Image backgroundImage;
    public static SpriteFrame[] menuFont;
    public static int maxNameLength = 5;
}
