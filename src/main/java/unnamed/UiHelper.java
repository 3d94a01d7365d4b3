/*
 * Simulates and draws one ball that is aimed, charged and launched across a grid of 14×19-pixel
 * tiles, and also runs the sparks and bombs those tiles release. A tick enters through update(),
 * which fires a pending shot, moves sparks and bombs, resolves queued chain hits, sweeps or steers
 * the aim, then moves the ball either by heading, speed and gravity or by a Camera-driven arc.
 * Each step of the ball is a segment tested against nearby cells through collectCellsAhead() or
 * collectCells(), findCollision() and handleHit(). Headings are 16.16 fixed-point values that grow
 * clockwise from straight up, turned into vectors by polynomial sine and cosine. keyPressed()
 * feeds input and paint() draws, using the anchors and aim frame that update() refreshed; the
 * spark, bomb and queue lists are static, so every ball sees and clears the same ones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One UiHelper drives one ball: aiming, the power pulse, flight, tile collisions and drawing. The
 * game controller holds up to three of them (mainSprite, leftSprite, rightSprite), and they read and
 * write each other's fields. Shots, bombs and queued tiles live in shared GameState vectors, so
 * every instance sees the same lists.
 */
public final class UiHelper
{
    /**
     * Flight speed as a 16.16 magnitude. fire() sets it from pulsePower, and updateAngle()
     * recomputes it from the velocity on straight-flight ticks.
     */
    private int speed;
    /**
     * Direction in 16.16, growing clockwise from straight up on screen. Headings up to angle90
     * point up and to the right, the next band down and to the right, then down-left and up-left.
     * The range tests start at 4, so 4 is the lowest accepted heading.
     */
    private int heading;
    /**
     * Direction of the automatic aim sweep in update(). reset() starts it moving right.
     */
    private boolean sweepingRight;

    /**
     * Per-tick displacement of the ball in 16.16 pixels. It is rebuilt every flight tick, either
     * from heading, speed and gravity or from the arc simulation.
     */
    private int velocityX = 0;
    private int velocityY = 0;

    /**
     * True while the ball rests at the launcher and can be rotated. fire() clears it and
     * endFlight() sets it again. The end-of-shot check in update() waits until every ball in play
     * is aiming.
     */
    private boolean aiming;
    /**
     * Equal to 4<<16. update() resets restSpeed to this at the start of each tick, and speed is
     * compared with restSpeed to decide whether a landing on a top face comes to rest.
     */
    private int baseRestSpeed;
    private int restSpeed;

    /**
     * Charge level between minPower and maxPower, stepped by pulseScale() while charging. It is
     * also the launch speed in whole pixels per tick and the offset added to 20 for the arc's
     * pitch.
     */
    int pulsePower;
    int minPower;
    /**
     * Direction of the pulse. It flips at the two bounds, so the charge rises and falls until the
     * key is released.
     */
    private boolean pulseRising;

    /**
     * Front anchor of the ball. Its motion segment is the one tested for collisions, and the frame
     * and arrow are drawn from it.
     */
    private int targetX;
    private int targetY;
    /**
     * Rear anchor. It stays fixed while aiming and is set from the start position by the
     * constructor or by setOrigin().
     */
    private int originX;
    private int originY;
    /**
     * Middle anchor. In flight this is the point that moves, and updateSize() derives the other
     * two anchors from it.
     */
    private int midX;
    private int midY;

    /**
     * Four corners of the aim frame quad, computed in computeFrameCorners() and filled as two
     * triangles in paint().
     */
    private int frameX1;
    private int frameY1;
    private int frameX2;
    private int frameY2;
    private int frameX3;
    private int frameY3;
    private int frameX4;
    private int frameY4;
    /**
     * Tip of the aim triangle. pulseScale() pushes it further out as power grows.
     */
    private int aimX;
    private int aimY;
    /**
     * Base corners of the aim triangle, placed slightly wider than the frame.
     */
    private int guideX1;
    private int guideY1;
    private int guideX2;
    private int guideY2;

    /**
     * Offset from origin to target for the current heading and length, in whole pixels.
     */
    private int spanX;
    private int spanY;
    /**
     * Set by startCharging() when the fire key goes down. While it is set, update() pulses the
     * power and fires once lastKey is back to 0.
     */
    public boolean charging;
    
    // these are never modified
    private int ballRadius;
    private int maxPower;
    private int gravity;
    private int frameWidth;

    /**
     * Screen that gives access to the game controller, the level data and the message board.
     */
    MainScreen canvas;

    /**
     * Segment of the ball's motion this tick, reused across ticks together with its two end
     * points.
     */
    private SegmentIntersector ballPath;
    private Point ballPathStart;
    private Point ballPathEnd;
    /**
     * Segment swept by a spark this tick, running from trailStart to trailEnd.
     */
    private SegmentIntersector trailSegment;
    /**
     * Segment swept by a bomb this tick. startPoint and endPoint hold its ends.
     */
    private SegmentIntersector bombPath;
    private Point trailStart;
    private Point trailEnd;
    private Point startPoint;
    private Point endPoint;
    /**
     * Face segment that findCollision() rebuilds for each probe, with faceStart and faceEnd as its
     * ends.
     */
    private SegmentIntersector segment;

    private Point faceStart;
    private Point faceEnd;
    /**
     * Result of the last findCollision() call. The point (−1, −1) means no face was crossed.
     * handleHit() copies it into the target to snap the ball.
     */
    private Point hitPoint;
    /**
     * Tile under test. update() and the spark and bomb loops clear it before each scan.
     */
    private Enemy hitTile;
    /**
     * Set by handleHit() for breakable tiles. It lets the ball keep moving and keep testing
     * further cells in the same tick.
     */
    private boolean passedThrough;
    /**
     * A bounce found by handleHit() and applied at the start of the next flight tick, using
     * currentTile and hitSide.
     */
    private boolean bouncePending;
    /**
     * Set by fire() when the front anchor starts inside a tile box, so findCollision() tries all
     * four faces whatever the direction. It is cleared after the first flight tick.
     */
    private boolean startedInTile;
    /**
     * Face last probed by findCollision(): 1 left, 3 top, 4 bottom, 2 right. mirrorAngle() and the
     * rest test in handleHit() read it.
     */
    private int hitSide;
    /**
     * Set when a hit stops the ball. While it is set and the ball is aiming, update() calls
     * checkTouch() once per tick for six ticks.
     */
    private boolean settling;
    private int settleTicks;

    /**
     * Heading at the last launch. reset() restores it, so the next shot starts where the last one
     * was aimed.
     */
    private int lastAngle;

    /**
     * Gates the sparks, bombs, queued tiles, firing, the pulse and most drawing. It is never
     * assigned in this class.
     */
    boolean levelActive;

    /**
     * Tile that the pending bounce came from. Its type decides whether the bounce snaps the ball.
     */
    private Enemy currentTile;
    /**
     * Level labels on which a bounce off an 'l' tile snaps the ball to the hit point.
     */
    private String[] snapLabels;

    /**
     * True for a shot started while GameState.arcArmed was set. Such a flight scans the sorted 5×5
     * block and tests three paths per tick.
     */
    private boolean arcFlight;

    /**
     * Equals 1 while the arc flight still moves by heading and speed, and 2 once update() hands
     * the ball to flyArc().
     */
    private int arcPhase;
    /**
     * Counts arc-flight ticks. It drives the switch to phase 2 and picks the trail frame.
     */
    private int arcTicks;

    /**
     * Arc simulation for the current shot, built on the first flyArc() call of that shot.
     */
    private Camera simulation;
    /**
     * End index into the side-path offset tables, set by flyArc().
     */
    private int pathEndIndex;
    /**
     * Last key code seen by keyPressed(). It is 0 after a release.
     */
    public byte lastKey;
    public byte currentKey;
    /**
     * Set by a '5' hit and cleared by reset(). While set, the aim frame and arrow are hidden.
     */
    private boolean blasted;
    /**
     * Set when a shot is launched at heading 0 or 4. During that flight velocityX is held at 4.
     */
    private boolean straightShot;

    /**
     * Level tile table read by tileAt(). Every method that calls tileAt() first reloads this from
     * the level.
     */
    private ObjectTable tileMap;

    /**
     * Sets the tuning values and the reusable geometry objects, stores the start point and then
     * calls reset(). reset() overrides some of these values: heading becomes lastAngle, which is
     * 4, and sweepingRight becomes true, so a new ball starts at heading 4 with the sweep moving
     * right.
     */
    public UiHelper(MainScreen screen, int startX, int startY)
    {
        lastAngle = 4;
        baseRestSpeed = 262144;
        pulsePower = 1;
        minPower = 1;
        pulseRising = true;
        targetX = 100;
        targetY = 300;
        midX = 100;
        midY = 300;
        ballRadius = 15;
        maxPower = 35;
        gravity = 131072;
        frameWidth = 6;
        ballPath = new SegmentIntersector();
        ballPathStart = new Point();
        ballPathEnd = new Point();
        trailSegment = new SegmentIntersector();
        bombPath = new SegmentIntersector();
        trailStart = new Point();
        trailEnd = new Point();
        startPoint = new Point();
        endPoint = new Point();
        segment = new SegmentIntersector();
        faceStart = new Point();
        faceEnd = new Point();
        hitPoint = new Point();
        passedThrough = false;
        snapLabels = (new String[] {
            "Parallel", "D in the D"
        });
        arcFlight = false;
        arcPhase = 1;
        arcTicks = 0;
        lastKey = 0;
        currentKey = 0;
        blasted = false;
        straightShot = false;
        heading = 2621440;
        speed = 2293760;
        sweepingRight = false;
        aiming = true;
        
        canvas = screen;
        originX = startX;
        originY = startY;
        reset();
    }

    /**
     * Returns this ball to aiming for a new shot. The spark, bomb and queue lists, tick, keyHeld,
     * awaitingShot and introStep are static GameState fields, so calling this on any ball resets
     * them for every ball.
     */
    final void reset()
    {
        settling = false;
        blasted = false;
        sweepingRight = true;
        GameState.keyHeld = false;
        charging = false;
        aiming = true;
        GameState.tick = 0;
        pulsePower = 1;
        // Restores the heading of the previous shot. lastAngle starts at 4.
        heading = lastAngle;
        GameState.awaitingShot = true;
        startedInTile = false;
        GameState.bombs.removeAllElements();
        GameState.sparks.removeAllElements();
        GameState.queuedTiles.removeAllElements();
        GameState.introStep = 0;
    }

    /**
     * Arcsine of a 16.16 value in [−65536, 65536]. It uses one of three cubic polynomials chosen
     * by the magnitude, each centred inside its band, and a constant for the exact endpoint 65536.
     * The sign is stripped first and restored afterwards, because arcsine is odd. A final multiply
     * scales the result into the units that updateAngle() subtracts from its bounds. Inputs
     * outside the range throw, which is why updateAngle() clamps its ratio before the call.
     */
    private static int asin(int input)
    {
        int value = input;
        if(input < -65536 || value > 65536)
            throw new IllegalArgumentException("asin() invalid argument");
        boolean negative = false;
        if(value < 0)
        {
            value = -value;
            negative = true;
        }
        int result;
        if(value == 65536)
        {
            result = 102870;
        } else
        if(value <= 48168)
        {
            // Horner evaluation in t = value − 16384. Each FixedPoint.multiply keeps the 16.16
            // scale.
            int t = value - 16384;
            int poly = FixedPoint.multiply(14439, t);
            poly += 9024;
            poly = FixedPoint.multiply(poly, t);
            poly += 67685;
            poly = FixedPoint.multiply(poly, t);
            poly += 16559;
            result = poly;
        } else
        if(value <= 62095)
        {
            int t = value - 55705;
            result = FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(658341, t) + 190534, t) + 124408, t) + 66583;
        } else
        {
            int t = value - 63897;
            int poly = FixedPoint.multiply(58498680, t);
            poly += 2912020;
            poly = FixedPoint.multiply(poly, t);
            poly += 294934;
            poly = FixedPoint.multiply(poly, t);
            poly += 88258;
            result = poly;
        }
        if(negative)
            result = -result;
        result = FixedPoint.multiply(result, 3754936);
        return result;
    }

    /**
     * Converts the angle, then folds it into the first band, [0, 102943], recording a sign. The
     * polynomial is even in the folded k and gives 65536 at k = 0. sine() below uses an odd
     * polynomial that gives 0 at k = 0. So this is the cosine.
     */
    private static int cosine(int angle)
    {
        // Scales the angle, then reduces k into [0, 411774) by adding or subtracting whole
        // periods. A large negative angle takes one loop pass per period.
        int k = FixedPoint.multiply(1143, angle);
        for(; k < 0; k += 411774);
        while(k >= 411774) 
            k -= 411774;
        int sign = 1;
        // Folds k into the first band. The second band mirrors and negates, the third shifts back
        // and negates, and the fourth mirrors. Example: k = 250000 fails the first test, passes
        // the second, and becomes 44113 with sign −1.
        if(k > 102943 && k <= 205887)
        {
            k = 205887 - k;
            sign = -1;
        } else
        if(k > 102943 && k <= 308830)
        {
            k -= 205887;
            sign = -1;
        } else
        if(k > 308830)
            k = 411774 - k;
        // Even polynomial in k. 32768, 2730 and 91 are one half, about 1/24 and about 1/720 in
        // 16.16, the Taylor terms of cosine. At k = 0 it returns 65536.
        int square = FixedPoint.multiply(k, k);
        int result = FixedPoint.multiply(-91, square);
        result += 2730;
        result = FixedPoint.multiply(result, square);
        result -= 32768;
        result = FixedPoint.multiply(result, square);
        result += 65536;
        result *= sign;
        return result;
    }

    /**
     * Same reduction as cosine(). Here the first fold keeps the sign and the last two negate it, and
     * the result is k times an even polynomial.
     */
    private static int sine(int angle)
    {
        // Scales and reduces exactly as in cosine().
        int k = FixedPoint.multiply(1143, angle);
        for(; k < 0; k += 411774);
        while(k >= 411774) 
            k -= 411774;
        int sign = 1;
        // Mirror without negation, unlike the matching branch in cosine().
        if(k > 102943 && k <= 205887)
            k = 205887 - k;
        else
        if(k > 205887 && k <= 308830)
        {
            k -= 205887;
            sign = -1;
        } else
        if(k > 308830)
        {
            k = 411774 - k;
            sign = -1;
        }
        // Odd polynomial: k times (1 − k²/6 + k⁴/120 − about k⁶/5040), with 10922, 546 and 13 as
        // those fractions in 16.16. At k = 0 it gives 0.
        int square = FixedPoint.multiply(k, k);
        int result = FixedPoint.multiply(-13, square);
        result += 546;
        result = FixedPoint.multiply(result, square);
        result -= 10922;
        result = FixedPoint.multiply(result, square);
        result += 65536;
        result = sign * FixedPoint.multiply(result, k);
        return result;
    }

    /**
     * X component of a vector of the given length at heading angle. Each of the four ranges bounded by
     * angle90..angle360 picks sin or cos of the distance to that range's upper bound, negated where
     * needed. Headings outside every range (including anything below 4) return the constant 4, not
     * a scaled value.
     */
    private static int vectorX(int angle, int length)
    {
        // Example: at heading angle90 the cosine of 0 is 65536, so the result is length itself,
        // pointing right.
        if(angle >= 4 && angle <= GameState.angle90)
            return FixedPoint.multiply(cosine(GameState.angle90 - angle), length);
        if(angle > GameState.angle90 && angle <= GameState.angle180)
            return FixedPoint.multiply(sine(GameState.angle180 - angle), length);
        if(angle > GameState.angle180 && angle <= GameState.angle270)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, cosine(GameState.angle270 - angle)), length);
        if(angle > GameState.angle180 && angle <= GameState.angle360)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, sine(GameState.angle360 - angle)), length);
        else
            return 4;
    }

    /**
     * Y component that pairs with vectorX. Same ranges and the same fallback of 4.
     */
    private static int vectorY(int angle, int length)
    {
        // Screen y grows downward, so the first band is negated. Near heading 4 the result is
        // close to −length, which points straight up.
        if(angle >= 4 && angle <= GameState.angle90)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, sine(GameState.angle90 - angle)), length);
        if(angle > GameState.angle90 && angle <= GameState.angle180)
            return FixedPoint.multiply(cosine(GameState.angle180 - angle), length);
        if(angle > GameState.angle180 && angle <= GameState.angle270)
            return FixedPoint.multiply(sine(GameState.angle270 - angle), length);
        if(angle > GameState.angle180 && angle <= GameState.angle360)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, cosine(GameState.angle360 - angle)), length);
        else
            return 4;
    }

    /**
     * Returns the 25 cells of the 5×5 block centred on the cell that contains (x, y), filled
     * column by column, with null for empty cells. The centre cell comes from integer division of
     * the offset from the grid origin by the 14×19 tile size. With sortByDistance, each found tile
     * gets its pixel distance to (x, y) in its distance field, and the array is then sorted
     * nearest first.
     */
    private Enemy[] collectCells(int x, int y, boolean sortByDistance)
    {
        Enemy cells[] = new Enemy[25];
        tileMap = canvas.gameController.levelInfo.tileMap;
        int column = (x - GameState.centerOffsetX) / 14;
        int row = (y - GameState.centerOffsetY) / 19;
        int index = 0;
        for(int c = column - 2; c <= column + 2; c++)
        {
            for(int r = row - 2; r <= row + 2; r++)
            {
                cells[index] = tileAt(c, r);
                index++;
            }

        }

        if(sortByDistance)
        {
            for(int i = 0; i < cells.length; i++)
                if(cells[i] != null)
                {
                    // Both coordinates are shifted to 16.16, so the square root comes back in
                    // 16.16 and truncInt yields whole pixels.
                    int dx = (cells[i].x << 16) - (x << 16);
                    int dy = (cells[i].y << 16) - (y << 16);
                    cells[i].distance = FixedPoint.truncInt(FixedPoint.sqrt(FixedPoint.multiply(dx, dx) + FixedPoint.multiply(dy, dy)));
                }

        }
        if(sortByDistance)
        {
            // sorted is the same array as cells, so this selection sort reorders the returned
            // array. A null at position i is never replaced, because a candidate is compared only
            // when both entries are non-null. On equal distances the later entry wins, because the
            // test is <=.
            Enemy sorted[] = cells;
            for(int i = 0; i < sorted.length - 1; i++)
            {
                int nearest = i;
                for(int j = i + 1; j < sorted.length; j++)
                    if(sorted[j] != null && sorted[nearest] != null && sorted[j].distance <= sorted[nearest].distance)
                        nearest = j;

                Enemy swap = sorted[i];
                sorted[i] = sorted[nearest];
                sorted[nearest] = swap;
            }

            return cells;
        } else
        {
            return cells;
        }
    }

    /**
     * Returns cells from the block that starts at the cell containing (x, y) and grows toward the
     * heading's quadrant: right and up, right and down, left and down, or left and up. A size of 1
     * to 4 allocates 4, 9, 16 or 25 entries, filled ring by ring outward from the current cell. A
     * heading outside all four bands leaves every entry null.
     */
    private Enemy[] collectCellsAhead(int x, int y, int size, int angle)
    {
        Enemy cells[] = null;
        tileMap = canvas.gameController.levelInfo.tileMap;
        if(size == 1)
            cells = new Enemy[4];
        else
        if(size == 2)
            cells = new Enemy[9];
        else
        if(size == 3)
            cells = new Enemy[16];
        else
        if(size == 4)
            cells = new Enemy[25];
        // Same cell lookup as collectCells().
        int column = (x - GameState.centerOffsetX) / 14;
        int row = (y - GameState.centerOffsetY) / 19;
        int index = 0;
        if(angle >= 4 && angle <= GameState.angle90)
        {
            // The index++ lines keep index equal to the number of filled entries. As a result, the
            // cells[index++] writes for the larger rings continue at 9.
            index++;
            cells[0] = tileAt(column, row);
            index++;
            cells[1] = tileAt(column, row - 1);
            index++;
            cells[2] = tileAt(column + 1, row);
            index++;
            cells[3] = tileAt(column + 1, row - 1);
            if(size > 1)
            {
                index++;
                cells[4] = tileAt(column, row - 2);
                index++;
                cells[5] = tileAt(column + 1, row - 2);
                index++;
                cells[6] = tileAt(column + 2, row);
                index++;
                cells[7] = tileAt(column + 2, row - 1);
                index++;
                cells[8] = tileAt(column + 2, row - 2);
            }
            if(size >= 3)
            {
                cells[index++] = tileAt(column, row - 3);
                cells[index++] = tileAt(column + 1, row - 3);
                cells[index++] = tileAt(column + 2, row - 3);
                for(int n = 0; n < 4; n++)
                    cells[index++] = tileAt(column + 3, row - n);

            }
            if(size >= 4)
            {
                cells[index++] = tileAt(column, row - 4);
                cells[index++] = tileAt(column + 1, row - 4);
                cells[index++] = tileAt(column + 2, row - 4);
                for(int n = 0; n < 5; n++)
                    cells[index++] = tileAt(column + 4, row - n);

            }
        } else
        if(angle > GameState.angle90 && angle <= GameState.angle180)
        {
            index++;
            cells[0] = tileAt(column, row);
            index++;
            cells[1] = tileAt(column, row + 1);
            index++;
            cells[2] = tileAt(column + 1, row);
            index++;
            cells[3] = tileAt(column + 1, row + 1);
            if(size > 1)
            {
                index++;
                cells[4] = tileAt(column + 1, row + 2);
                index++;
                cells[5] = tileAt(column, row + 2);
                index++;
                cells[6] = tileAt(column + 2, row);
                index++;
                cells[7] = tileAt(column + 2, row + 1);
                index++;
                cells[8] = tileAt(column + 2, row + 2);
            }
            if(size >= 3)
            {
                cells[index++] = tileAt(column, row + 3);
                cells[index++] = tileAt(column + 1, row + 3);
                cells[index++] = tileAt(column + 2, row + 3);
                for(int n = 0; n < 4; n++)
                    cells[index++] = tileAt(column + 3, row + n);

            }
            if(size >= 4)
            {
                cells[index++] = tileAt(column, row + 4);
                cells[index++] = tileAt(column + 1, row + 4);
                cells[index++] = tileAt(column + 2, row + 4);
                for(int n = 0; n < 5; n++)
                    cells[index++] = tileAt(column + 4, row + n);

            }
        } else
        if(angle > GameState.angle180 && angle <= GameState.angle270)
        {
            index++;
            cells[0] = tileAt(column, row);
            index++;
            cells[1] = tileAt(column, row + 1);
            index++;
            cells[2] = tileAt(column - 1, row);
            index++;
            cells[3] = tileAt(column - 1, row + 1);
            if(size > 1)
            {
                index++;
                cells[4] = tileAt(column, row + 2);
                index++;
                cells[5] = tileAt(column - 1, row + 2);
                index++;
                cells[6] = tileAt(column - 2, row);
                index++;
                cells[7] = tileAt(column - 2, row + 1);
                index++;
                cells[8] = tileAt(column - 2, row + 2);
            }
            if(size >= 3)
            {
                cells[index++] = tileAt(column, row + 3);
                cells[index++] = tileAt(column - 1, row + 3);
                cells[index++] = tileAt(column - 2, row + 3);
                for(int n = 0; n < 4; n++)
                    cells[index++] = tileAt(column - 3, row + n);

            }
            if(size >= 4)
            {
                cells[index++] = tileAt(column, row + 4);
                cells[index++] = tileAt(column - 1, row + 4);
                cells[index++] = tileAt(column - 2, row + 4);
                for(int n = 0; n < 5; n++)
                    cells[index++] = tileAt(column - 4, row + n);

            }
        } else
        if(angle > GameState.angle270 && angle <= GameState.angle360)
        {
            index++;
            cells[0] = tileAt(column, row);
            index++;
            cells[1] = tileAt(column, row - 1);
            index++;
            cells[2] = tileAt(column - 1, row);
            index++;
            cells[3] = tileAt(column - 1, row - 1);
            if(size > 1)
            {
                index++;
                cells[4] = tileAt(column, row - 2);
                index++;
                cells[5] = tileAt(column - 1, row - 2);
                index++;
                cells[6] = tileAt(column - 2, row);
                index++;
                cells[7] = tileAt(column - 2, row - 1);
                index++;
                cells[8] = tileAt(column - 2, row - 2);
            }
            if(size >= 3)
            {
                cells[index++] = tileAt(column, row - 3);
                cells[index++] = tileAt(column - 1, row - 3);
                cells[index++] = tileAt(column - 2, row - 3);
                for(int n = 0; n < 4; n++)
                    cells[index++] = tileAt(column - 3, row - n);

            }
            if(size >= 4)
            {
                cells[index++] = tileAt(column, row - 4);
                cells[index++] = tileAt(column - 1, row - 4);
                cells[index++] = tileAt(column - 2, row - 4);
                for(int n = 0; n < 5; n++)
                    cells[index++] = tileAt(column - 4, row - n);

            }
        }
        return cells;
    }

    // looks the tile up in the level's hash table, keyed by (column << 8) + row
    private Enemy tileAt(int column, int row)
    {
        int key = (column << 8) + row;
        ListNode buckets[] = tileMap.buckets;
        // The mask clears the sign bit, so a negative key from a column left of 0 still gives a
        // valid bucket index.
        ListNode entry = buckets[(key & 0x7fffffff) % buckets.length];
        while(entry != null)
        {
            if(entry.key == key)
                return (Enemy)entry.payload;
            entry = entry.next;
        }
        return null;
    }

    /**
     * Moves each bomb one tick along its heading (GameState.bombHeading) and destroys or stops on the
     * tiles it sweeps.
     */
    private void moveBombs()
    {
        // Walks the list from the end, so removing the current bomb does not skip the next one.
        for(int i = GameState.bombs.size() - 1; i >= 0; i--)
        {
            FixedPoint bomb;
            (bomb = (FixedPoint)GameState.bombs.elementAt(i)).dx = vectorX(GameState.bombHeading, bomb.speed);
            bomb.dy = vectorY(GameState.bombHeading, bomb.speed);
            // The bomb speeds up by bombAcceleration every tick.
            bomb.speed += GameState.bombAcceleration;
            // The path starts at the bomb's point plus (7, 19), the middle of the bottom edge of a
            // 14×19 box at the bomb's position.
            startPoint.set(bomb.x + 7, bomb.y + 19);
            endPoint.set(bomb.x + 7 + FixedPoint.truncInt(bomb.dx), bomb.y + 19 + FixedPoint.truncInt(bomb.dy));
            bombPath.setSegment(startPoint, endPoint);
            Enemy cells[];
            // More cells are scanned at higher speed, so a longer step's path stays inside the
            // scanned block. Below 9 pixels the block is 2×2, below 19 it is 3×3, below 38 it is
            // 4×4, and above that the largest. Example: speed 10<<16 scans 3×3.
            if(FixedPoint.truncInt(bomb.speed) < 9)
                cells = collectCellsAhead(bomb.x, bomb.y, 1, GameState.bombHeading);
            else
            if(FixedPoint.truncInt(bomb.speed) < 19)
                cells = collectCellsAhead(bomb.x, bomb.y, 2, GameState.bombHeading);
            else
            if(FixedPoint.truncInt(bomb.speed) < 38)
                cells = collectCellsAhead(bomb.x, bomb.y, 3, GameState.bombHeading);
            else
                cells = collectCellsAhead(bomb.x, bomb.y, 4, GameState.bombHeading);
            hitTile = null;
            // The loop stops as soon as a hit has removed this bomb from the list.
            for(int j = 0; j < cells.length && GameState.bombs.contains(bomb); j++)
            {
                Enemy tile;
                if((tile = cells[j]) == null || !tile.alive)
                    continue;
                findCollision(tile, bombPath, GameState.bombHeading);
                // Any hit coordinate other than −1 counts as a crossing.
                if(hitPoint.x != -1 || hitPoint.y != -1)
                {
                    passedThrough = false;
                    handleHit(tile, false, null, bomb, false);
                }
            }

            bomb.x += FixedPoint.truncInt(bomb.dx);
            bomb.y += FixedPoint.truncInt(bomb.dy);
            // The only off-screen removal is at the bottom, one tile height below the edge.
            if(bomb.y > MainScreen.screenHeight + 19)
                GameState.bombs.removeElement(bomb);
        }
    }

    /**
     * Reflects heading off the face recorded in hitSide and scales the speed. For the two
     * rightward bands, a left-face hit (hitSide 1) mirrors the horizontal part and any other face
     * the vertical part. For the leftward bands, the right face (hitSide 2) plays that role.
     * Example: a heading 30<<16 past zero that hits a left face becomes angle360 minus 30<<16,
     * turning up and to the left.
     */
    private void mirrorAngle()
    {
        if(heading >= 4 && heading <= GameState.angle90)
        {
            if(hitSide == 1)
                heading = GameState.angle360 - heading;
            else
                heading = GameState.angle180 - heading;
            // 393216/458752 is 6/7, so speed 35<<16 becomes 30<<16.
            speed = FixedPoint.multiply(speed, FixedPoint.divide(393216, 458752));
        } else
        if(heading > GameState.angle90 && heading <= GameState.angle180)
        {
            if(hitSide == 1)
                heading = GameState.angle270 - (heading - GameState.angle90);
            else
                heading = GameState.angle90 - (heading - GameState.angle90);
            speed = FixedPoint.multiply(speed, FixedPoint.divide(393216, 458752));
        } else
        if(heading > GameState.angle180 && heading <= GameState.angle270)
        {
            if(hitSide == 2)
                heading = GameState.angle90 + (GameState.angle270 - heading);
            else
                heading = GameState.angle270 + (GameState.angle270 - heading);
            speed = FixedPoint.multiply(speed, FixedPoint.divide(393216, 458752));
        } else
        if(heading >= GameState.angle270 && heading <= GameState.angle360)
        {
            if(hitSide == 2)
                heading = GameState.angle360 - heading;
            else
                heading = GameState.angle270 - (heading - GameState.angle270);
            speed = FixedPoint.multiply(speed, FixedPoint.divide(393216, 458752));
        }
    }

    /**
     * Rebuilds the three anchor points so that targetX/targetY (just set to the hit point) stay
     * put. origin, mid and target lie along the heading at 0, half and full length of
     * ballRadius, as in the non-aiming branch of updateSize.
     */
    private void snapToTarget()
    {
        spanX = FixedPoint.truncInt(vectorX(heading, ballRadius << 16));
        spanY = FixedPoint.truncInt(vectorY(heading, ballRadius << 16));
        // Example: span (10, −4) with target (50, 60) gives mid (45, 62) and origin (40, 64).
        midX = targetX - spanX / 2;
        midY = targetY - spanY / 2;
        originX = midX - spanX / 2;
        originY = midY - spanY / 2;
    }

    /**
     * Solid for the rest test: a live 'l' tile or any live walled tile.
     */
    private static boolean isSolidCell(Enemy tile)
    {
        if(tile != null && tile.alive && (tile.type == 'l' || tile.walled))
            return true;
        else
            return false;
    }

    /**
     * Blocking for face culling: like isSolidCell(), but 'j' and 'k' also count. A face between
     * two blocking tiles is interior, and findCollision() skips it.
     */
    private static boolean isBlocking(Enemy tile)
    {
        if(tile != null && tile.alive && (tile.type == 'l' || tile.type == 'j' || tile.type == 'k' || tile.walled))
            return true;
        else
            return false;
    }

    /**
     * Finds where path first crosses one face of tile, probing the faces in the order left, top,
     * bottom, right. A face is tried only if no hit is found yet, the tile and that neighbour
     * aren't both blocking, and the motion angle can reach it. startedInTile lifts the angle test.
     * Returns the shared hitPoint, with hitSide set to the face last probed.
     */
    private Point findCollision(Enemy tile, SegmentIntersector path, int angle)
    {
        // Starts as no hit. Each later face is probed only while this is still (−1, −1).
        hitPoint.set(-1, -1);
        tileMap = canvas.gameController.levelInfo.tileMap;
        Enemy left = tileAt(tile.column - 1, tile.row);
        // Only rightward motion, from 4 through angle180, can reach the left face, unless
        // startedInTile is set.
        if((!isBlocking(tile) || !isBlocking(left)) && (startedInTile || angle >= 4 && angle <= GameState.angle180))
        {
            // Probes the left face at x, x+2 and x+4, moving inward. When the previous probe hit,
            // the point is pulled back by the current step and the loop stops, which puts it 2
            // pixels left of the face. Example: a hit at x+2 is seen on the step-4 pass and
            // becomes x−2. A hit on the last probe, x+4, is kept as found.
            for(int step = 0; step < 6; step += 2)
            {
                if(hitPoint.x != -1 && hitPoint.y != -1)
                {
                    hitPoint.x -= step;
                    break;
                }
                faceStart.set(tile.x + step, tile.y);
                faceEnd.set(tile.x + step, tile.y + 19);
                segment.setSegment(faceStart, faceEnd);
                hitPoint = SegmentIntersector.intersect(path, segment);
                hitSide = 1;
            }

        }
        Enemy above = tileAt(tile.column, tile.row - 1);
        // Only downward motion, from angle90 through angle270, can reach the top face.
        if((!isBlocking(tile) || !isBlocking(above)) && (startedInTile || angle >= GameState.angle90 && angle <= GameState.angle270) && hitPoint.x == -1 && hitPoint.y == -1)
        {
            // Probes the top face at y through y+10 in steps of 2. A hit before the last probe
            // ends up at y−2, and a hit at y+10 stays.
            for(int step = 0; step < 11; step += 2)
            {
                if(hitPoint.x != -1 && hitPoint.y != -1)
                {
                    hitPoint.y -= step;
                    break;
                }
                faceStart.set(tile.x, tile.y + step);
                faceEnd.set(tile.x + 14, tile.y + step);
                segment.setSegment(faceStart, faceEnd);
                hitPoint = SegmentIntersector.intersect(path, segment);
                hitSide = 3;
            }

        }
        Enemy below = tileAt(tile.column, tile.row + 1);
        // Only upward motion, from angle270 round to angle90, can reach the bottom face.
        if((!isBlocking(tile) || !isBlocking(below)) && (startedInTile || angle >= GameState.angle270 || angle <= GameState.angle90) && hitPoint.x == -1 && hitPoint.y == -1)
        {
            // Probes the bottom face upward from y+19. An early hit is pushed to y+21, and a hit
            // on the last probe, y+15, stays.
            for(int step = 0; step < 6; step += 2)
            {
                if(hitPoint.x != -1 && hitPoint.y != -1)
                {
                    hitPoint.y += step;
                    break;
                }
                faceStart.set(tile.x, tile.y + 19 - step);
                faceEnd.set(tile.x + 14, tile.y + 19 - step);
                segment.setSegment(faceStart, faceEnd);
                hitPoint = SegmentIntersector.intersect(path, segment);
                hitSide = 4;
            }

        }
        Enemy right = tileAt(tile.column + 1, tile.row);
        // Only leftward motion, from angle180 through angle360, can reach the right face.
        if((!isBlocking(tile) || !isBlocking(right)) && (startedInTile || angle >= GameState.angle180 && angle <= GameState.angle360) && hitPoint.x == -1 && hitPoint.y == -1)
        {
            // Probes the right face leftward from x+14 in steps of 3. An early hit is pushed to
            // x+17, and a hit at x+8 stays.
            for(int step = 0; step < 9; step += 3)
            {
                if(hitPoint.x != -1 && hitPoint.y != -1)
                {
                    hitPoint.x += step;
                    break;
                }
                faceStart.set(tile.x + 14 - step, tile.y);
                faceEnd.set(tile.x + 14 - step, tile.y + 19);
                segment.setSegment(faceStart, faceEnd);
                hitPoint = SegmentIntersector.intersect(path, segment);
                hitSide = 2;
            }

        }
        return hitPoint;
    }

    /**
     * Perpendicular offset used by the aim frame. The ranges and the fallback of 4 match
     * vectorX/vectorY.
     */
    private static int shiftX(int angle, int length)
    {
        if(angle >= 4 && angle <= GameState.angle90)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, cosine(angle)), length);
        if(angle > GameState.angle90 && angle <= GameState.angle180)
            return FixedPoint.multiply(sine(angle - GameState.angle90), length);
        if(angle > GameState.angle180 && angle <= GameState.angle270)
            return FixedPoint.multiply(cosine(angle - GameState.angle180), length);
        if(angle > GameState.angle180 && angle <= GameState.angle360)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, sine(angle - GameState.angle270)), length);
        else
            return 4;
    }

    /**
     * Pairs with shiftX(). Together they give a vector of the given length at right angles to the
     * heading, which widens the aim frame sideways.
     */
    private static int shiftY(int angle, int length)
    {
        if(angle >= 4 && angle <= GameState.angle90)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, sine(angle)), length);
        if(angle > GameState.angle90 && angle <= GameState.angle180)
            return FixedPoint.multiply(FixedPoint.multiply(-65536, cosine(angle - GameState.angle90)), length);
        if(angle > GameState.angle180 && angle <= GameState.angle270)
            return FixedPoint.multiply(sine(angle - GameState.angle180), length);
        if(angle > GameState.angle180 && angle <= GameState.angle360)
            return FixedPoint.multiply(cosine(angle - GameState.angle270), length);
        else
            return 4;
    }

    /**
     * One game tick, in this order: pending fire, shots, bombs, queued tiles, the automatic aim
     * sweep, flight and collision, the end-of-shot check, geometry, the pulse and the switch to
     * the simulated arc.
     */
    public final void update()
    {
        // A blocked top-face bounce may raise restSpeed by one later in the tick, so every tick
        // starts from the base value.
        restSpeed = baseRestSpeed;
        if(levelActive)
        {
            // startCharging() sets charging when the fire key goes down. The shot leaves here once
            // keyPressed(0) has cleared lastKey, so the release fires.
            if(lastKey == 0 && charging && !GameState.introRunning)
                fire();
            if(GameState.sparks.size() > 0)
            {
                // Sparks move fixedTwo along their angle each tick. Iterating from the end keeps
                // removals from skipping entries.
                for(int i = GameState.sparks.size() - 1; i >= 0; i--)
                {
                    Shot shot;
                    (shot = (Shot)GameState.sparks.elementAt(i)).dx = vectorX(shot.angle, GameState.fixedTwo);
                    shot.dy = vectorY(shot.angle, GameState.fixedTwo);
                    trailStart.set(shot.x, shot.y);
                    trailEnd.set(shot.x + FixedPoint.truncInt(shot.dx), shot.y + FixedPoint.truncInt(shot.dy));
                    trailSegment.setSegment(trailStart, trailEnd);
                    // Sparks always scan only the smallest block ahead.
                    Enemy cells[] = collectCellsAhead(shot.x, shot.y, 1, shot.angle);
                    hitTile = null;
                    for(int j = 0; j < cells.length && GameState.sparks.contains(shot); j++)
                    {
                        Enemy tile;
                        if((tile = cells[j]) == null || !tile.alive)
                            continue;
                        findCollision(tile, trailSegment, shot.angle);
                        if(hitPoint.x != -1 || hitPoint.y != -1)
                        {
                            passedThrough = false;
                            handleHit(tile, false, shot, null, false);
                        }
                    }

                    shot.x += FixedPoint.truncInt(shot.dx);
                    shot.y += FixedPoint.truncInt(shot.dy);
                    // Each spark lives for five ticks. computeLine() refreshes its tail, and the
                    // spark is removed once age reaches 5.
                    shot.age++;
                    computeLine(shot);
                    if(shot.age >= 5)
                        GameState.sparks.removeElement(shot);
                }

            }
            if(GameState.bombs.size() > 0)
                moveBombs();
        }
        if(levelActive && GameState.queuedTiles.size() > 0)
        {
            // Queued tiles from a '5' blast are hit with chained set, newest first, and each entry
            // is removed once handled.
            for(int j = GameState.queuedTiles.size() - 1; j >= 0; j--)
            {
                Enemy tile = (Enemy)GameState.queuedTiles.elementAt(j);
                handleHit(tile, false, null, null, true);
                GameState.queuedTiles.removeElement(tile);
            }

        }
        // With introStep 0 the first branch is taken and does nothing, so the automatic sweep only
        // runs while introStep is nonzero. At introStep 2 or 3 it sweeps until the heading reads
        // 35, then starts charging.
        if(!GameState.showingTitle)
            if(GameState.introStep != 1 && (FixedPoint.truncInt(heading) == 35 || GameState.introStep == 0))
            {
                if(GameState.introStep == 2)
                {
                    heading = 2293760;
                    startCharging();
                } else
                if(GameState.introStep == 3)
                    startCharging();
            } else
            if(sweepingRight)
            {
                rotateRight();
                if(FixedPoint.truncInt(heading) >= 90 && FixedPoint.truncInt(heading) <= 100)
                    sweepingRight = false;
            } else
            {
                rotateLeft();
                if(heading <= 4 || FixedPoint.truncInt(heading) >= 350)
                    sweepingRight = true;
            }
        // Flight branch. The else-if below runs only while the ball rests.
        if(!aiming)
        {
            if(bouncePending)
            {
                mirrorAngle();
                checkTile:
                {
                    // An 'l' bounce snaps the ball only when the level label is one of snapLabels.
                    // Otherwise the labelled break skips the snap, but the lines after the block
                    // still run.
                    if(currentTile.type == 'l')
                    {
                        boolean matches = false;
                        String label;
                        if((label = canvas.gameController.levelInfo.label) != null)
                        {
                            for(int k = 0; k < snapLabels.length; k++)
                                if(label.equals(snapLabels[k]))
                                {
                                    matches = true;
                                    break;
                                }

                        }
                        if(!matches)
                            break checkTile;
                    }
                    if(hitSide == 3)
                    {
                        Enemy tile = currentTile;
                        tileMap = canvas.gameController.levelInfo.tileMap;
                        int row = tile.row;
                        int column = tile.column;
                        boolean blocked;
                        // A top-face landing snaps only when a cell above is solid. Raising restSpeed
                        // by one also lets a ball at exactly base speed rest.
                        if(!isSolidCell(tileAt(column - 1, row - 2)) && !isSolidCell(tileAt(column, row - 2)) && !isSolidCell(tileAt(column + 1, row - 2)) && !isSolidCell(tileAt(column - 1, row - 1)) && !isSolidCell(tileAt(column + 1, row - 1)))
                        {
                            blocked = false;
                        } else
                        {
                            restSpeed = baseRestSpeed + 1;
                            blocked = true;
                        }
                        if(blocked)
                            snapToTarget();
                    } else
                    {
                        snapToTarget();
                    }
                }
                bouncePending = false;
                // After the bounce is applied the tile gets setCharged(false), whereas the 'l'
                // case in handleHit() passed true when it queued the bounce.
                currentTile.setCharged(false, hitSide);
            }
            // The arc simulation takes over in an arc flight once arcPhase reaches 2.
            if(arcFlight && arcPhase == 2)
                flyArc();
            else
            {
                // Velocity is heading × speed plus a constant pull of gravity (2<<16) along the
                // GameState.gravityHeading (straight down).
                velocityX = vectorX(heading, speed) + vectorX(GameState.gravityHeading, gravity);
                if(straightShot)
                    velocityX = 4;
                velocityY = vectorY(heading, speed) + vectorY(GameState.gravityHeading, gravity);
            }
            if(!GameState.introRunning)
            {
                Enemy cells[];
                // An arc flight scans the full 5×5 block, sorted nearest first. A straight flight
                // scans the block ahead, sized by speed: under 7 pixels 2×2, under 14 3×3, under
                // 28 4×4, otherwise the largest. Example: speed 20<<16 uses size 3.
                if(arcFlight)
                    cells = collectCells(targetX, targetY, true);
                else
                if(FixedPoint.truncInt(speed) < 7)
                    cells = collectCellsAhead(targetX, targetY, 1, heading);
                else
                if(FixedPoint.truncInt(speed) < 14)
                    cells = collectCellsAhead(targetX, targetY, 2, heading);
                else
                if(FixedPoint.truncInt(speed) < 28)
                    cells = collectCellsAhead(targetX, targetY, 3, heading);
                else
                    cells = collectCellsAhead(targetX, targetY, 4, heading);
                // A straight flight does one pass along the centre path. An arc flight adds two offset
                // paths from the side-path offset tables.
                for(int pass = 0; pass < 3 && (arcFlight || pass <= 0); pass++)
                {
                    hitTile = null;
                    if(pass == 0)
                    {
                        ballPathStart.set(targetX, targetY);
                        ballPathEnd.set(targetX + FixedPoint.truncInt(velocityX), targetY + FixedPoint.truncInt(velocityY));
                        ballPath.setSegment(ballPathStart, ballPathEnd);
                    } else
                    if(pass == 1)
                    {
                        ballPathStart.set(targetX + GameState.sidePath1OffsetsX[0], targetY + GameState.sidePath1OffsetsY[0]);
                        ballPathEnd.set(targetX + FixedPoint.truncInt(velocityX) + GameState.sidePath1OffsetsX[pathEndIndex], targetY + FixedPoint.truncInt(velocityY) + GameState.sidePath1OffsetsY[pathEndIndex]);
                        ballPath.setSegment(ballPathStart, ballPathEnd);
                    } else
                    if(pass == 2)
                    {
                        ballPathStart.set(targetX + GameState.sidePath2OffsetsX[0], targetY + GameState.sidePath2OffsetsY[0]);
                        ballPathEnd.set(targetX + FixedPoint.truncInt(velocityX) + GameState.sidePath2OffsetsX[pathEndIndex], targetY + FixedPoint.truncInt(velocityY) + GameState.sidePath2OffsetsY[pathEndIndex]);
                        ballPath.setSegment(ballPathStart, ballPathEnd);
                    }
                    // Every live cell in the block is tested. After a breakable hit the scan moves
                    // on to the next cell.
                    for(int k = 0; k < cells.length; k++)
                    {
                        hitTile = cells[k];
                        if(hitTile != null && hitTile.alive)
                        {
                            findCollision(hitTile, ballPath, heading);
                            if(hitPoint.x != -1 || hitPoint.y != -1)
                            {
                                passedThrough = false;
                                handleHit(hitTile, true, null, null, false);
                                // A hit that did not set passedThrough (a wall, bounce or special
                                // tile) ends the tick here. Movement, the end-of-shot check and
                                // geometry all wait for the next tick.
                                if(!passedThrough)
                                {
                                    // The early return skips the counter at the end of update(),
                                    // so it is bumped here to keep one count per tick.
                                    if(arcFlight)
                                        arcTicks++;
                                    return;
                                }
                            }
                        }
                    }

                }

            }
            // Moving the middle anchor moves the ball. updateSize() later rebuilds target and
            // origin around it.
            midX += FixedPoint.truncInt(velocityX);
            midY += FixedPoint.truncInt(velocityY);
            // updateAngle() turns the velocity, which already includes gravity, back into heading
            // and speed, so gravity adds up over ticks. In phase 2 the arc supplies the velocity
            // and heading is left as it was.
            if(!arcFlight || arcPhase == 1)
                updateAngle();
            checkFlightEnd();
            // startedInTile applies only to the first flight tick after fire().
            startedInTile = false;
        } else
        if(settling)
        {
            // While settling, checkTouch() hits any tile that contains the front anchor. With the
            // counter starting at 0, settling ends after six ticks.
            checkTouch();
            settleTicks++;
            if(settleTicks > 5)
            {
                settleTicks = 0;
                settling = false;
            }
        }
        // The shot is over when every ball in play is aiming and not settling, no shots, bombs or
        // queued tiles remain, the effect timer is idle, and a shot was fired (awaitingShot false).
        // rightSprite is only read when leftSprite is non-null, so the two are expected together.
        if((GameState.multiBallInPlay && canvas.gameController.leftSprite != null && canvas.gameController.leftSprite.aiming && canvas.gameController.rightSprite.aiming && canvas.gameController.mainSprite.aiming && !canvas.gameController.mainSprite.settling && !canvas.gameController.leftSprite.settling && !canvas.gameController.rightSprite.settling || (!GameState.multiBallInPlay || canvas.gameController.leftSprite == null) && canvas.gameController.mainSprite.aiming && !canvas.gameController.mainSprite.settling) && !GameState.awaitingShot && GameState.queuedTiles.size() <= 0 && GameState.sparks.size() <= 0 && GameState.bombs.size() <= 0 && !GameState.shaking)
            checkGameOverOrUpdate();
        // Runs every tick after motion, so the anchors and spans match the new position and
        // heading before drawing.
        updateSize();
		// The aim frame follows every tick while aiming, but only on even ticks once charging.
		if(aiming && GameState.awaitingShot && levelActive && (GameState.tick % 2 == 0 || !charging))
		{
			computeFrameCorners();
		}
        // The condition reduces to charging, levelActive and an even tick.
        if(charging && levelActive && (GameState.tick % 2 == 0 || !charging))
            pulseScale();
        // Counts arc-flight ticks that did not return early. Those that did were counted before
        // the return.
        if(arcFlight && !aiming)
            arcTicks++;
        // Switches to the arc phase once the ball is falling and arcTicks exceeds 2·pulsePower/3. At
        // pulsePower 35 that is after 24 counts.
        if(arcTicks > (pulsePower << 1) / 3 && velocityY > 0 && arcFlight)
            arcPhase = 2;
    }

    /**
     * Keeps origin, mid and target consistent with heading. While aiming, origin is the fixed
     * anchor; in flight, mid is, and the others are derived from it.
     */
    private void updateSize()
    {
        if(aiming)
        {
            // + binds tighter than <<, so this is (ballRadius + GameState.aimExtra) << 16.
            spanX = FixedPoint.truncInt(vectorX(heading, ballRadius + GameState.aimExtra << 16));
            spanY = FixedPoint.truncInt(vectorY(heading, ballRadius + GameState.aimExtra << 16));
        } else
        {
            spanX = FixedPoint.truncInt(vectorX(heading, ballRadius << 16));
            spanY = FixedPoint.truncInt(vectorY(heading, ballRadius << 16));
        }
        // While aiming, the front anchor sits a full span ahead of origin. That span is aimExtra
        // longer than the flight span.
        if(aiming && GameState.awaitingShot)
        {
            midX = originX + spanX / 2;
            midY = originY + spanY / 2;
            targetX = originX + spanX;
            targetY = originY + spanY;
            // While charging, aimX and aimY follow here only on even ticks, in step with the
            // frame. pulseScale() also sets them.
            if(GameState.tick % 2 == 0 || !charging)
            {
                aimX = targetX + spanX;
                aimY = targetY + spanY;
            }
        } else
        {
            // In flight, target and origin sit half a span either side of mid. Example: span (10,
            // 0) with mid (40, 50) gives target (45, 50) and origin (35, 50).
            targetX = midX + spanX / 2;
            targetY = midY + spanY / 2;
            originX = midX - spanX / 2;
            originY = midY - spanY / 2;
        }
    }

    /**
     * Scores the shot once play has settled. With shots left and cheats off, the level ends when
     * no live tile of a countable type remains; otherwise the balls are laid out for the next
     * shot. With no shots left, or with cheats on, the level ends if tilesBroken reached goal.
     * Otherwise the game is over, or, with cheats, the balls are laid out again.
     */
    private void checkGameOverOrUpdate()
    {
        // Keeps the level's percent from being added to the score a second time while the
        // completed state persists.
        if(GameState.levelComplete)
            return;
        Stats level = canvas.gameController.levelInfo;
        // Percent cleared, e.g. 15 of 20 tiles gives 75. levelInfo.breakableTiles must be nonzero.
        level.percent = (GameState.tilesBroken * 100) / level.breakableTiles;
        if(GameState.shotsUsed < level.shotLimit && !GameState.cheatsEnabled)
        {
            int remaining = 0;
            ObjectTable table;
            // The whole tile table is copied into an array, so tiles outside any 5×5 block are
            // counted too.
            Enemy tiles[] = new Enemy[(table = canvas.gameController.levelInfo.tileMap).size];
            table.copyTo(tiles);
            for(int i = 0; i < tiles.length; i++)
            {
                Enemy tile;
                // These are the tile types whose hits increment GameState.tilesBroken in handleHit.
                if(((tile = tiles[i]).type == '5' || tile.type == '8' || tile.type == '3' || tile.type == '6' || tile.type == '1' || tile.type == 'a' || tile.type == '2' || tile.type == '9') && tile.alive)
                    remaining++;
            }

            if(remaining == 0)
            {
                // Completion adds the percent to the score, unlocks the next level and loads tiles
                // at 100 percent or frames below that.
                GameState.score += level.percent;
                GameState.levelComplete = true;
                canvas.gameController.unlockNextLevel();
                if(level.percent == 100)
                    canvas.gameController.loadTiles();
                else
                    canvas.gameController.loadFrames();
                if(GameState.levelId == 5182)
                    canvas.gameController.finished = true;
                GameState.multiBallInPlay = false;
            } else
            {
                GameState.multiBallInPlay = false;
                canvas.gameController.layoutSprites();
            }
        } else
        if(GameState.tilesBroken >= level.goal)
        {
            GameState.score += level.percent;
            GameState.levelComplete = true;
            canvas.gameController.unlockNextLevel();
            if(level.percent == 100)
                canvas.gameController.loadTiles();
            else
                canvas.gameController.loadFrames();
            if(GameState.levelId == 5182)
                canvas.gameController.finished = true;
            GameState.multiBallInPlay = false;
        } else
        if(!GameState.cheatsEnabled)
        {
            GameState.gameOver = true;
            GameState.baseX = MainScreen.screenWidth;
            canvas.gameController.stepCount = 0;
            GameState.multiBallInPlay = false;
        } else
        {
            GameState.multiBallInPlay = false;
            canvas.gameController.layoutSprites();
        }
        // Both end states switch off the arc and multi-ball modes and play their own sound.
        if(GameState.levelComplete)
        {
            MainScreen.playSound(1);
            arcFlight = false;
            GameState.arcArmed = false;
            GameState.multiBallInPlay = false;
            GameState.multiBallArmed = false;
            return;
        }
        if(GameState.gameOver)
        {
            MainScreen.playSound(2);
            arcFlight = false;
            GameState.arcArmed = false;
            GameState.multiBallInPlay = false;
            GameState.multiBallArmed = false;
        }
    }

    /**
     * Corners of the red aim frame. sideX/sideY offset sideways by half the frameWidth, and
     * forwardX/forwardY push forward with the pulse. The two triangles in paint fill the quad 1-2-3-4.
     */
    private void computeFrameCorners()
    {
        int sideX = FixedPoint.truncInt(shiftX(heading, FixedPoint.divide(frameWidth << 16, GameState.fixedTwo)));
        int sideY = FixedPoint.truncInt(shiftY(heading, FixedPoint.divide(frameWidth << 16, GameState.fixedTwo)));
        // Forward scale (pulsePower+11)/20: 0.6 at pulsePower 1, 2.3 at 35.
        int forwardX = (spanX * (pulsePower + 11)) / 20;
        int forwardY = (spanY * (pulsePower + 11)) / 20;
        // Corners 1 and 2 form the front edge, pushed out as power grows. Corners 3 and 4 are
        // origin plus one span, which equals the front anchor while aiming. The frame therefore
        // starts at the ball and runs forward by forwardX and forwardY.
        frameX1 = targetX + sideX + forwardX;
        frameY1 = targetY + sideY + forwardY;
        frameX2 = targetX - sideX + forwardX;
        frameY2 = targetY - sideY + forwardY;
        frameX3 = originX + sideX + spanX;
        frameY3 = originY + sideY + spanY;
        frameX4 = originX - sideX + spanX;
        frameY4 = originY - sideY + spanY;
        // frameWidth + 1 << 16 is (frameWidth + 1) << 16, one pixel wider before halving.
        int guideSideX = FixedPoint.truncInt(shiftX(heading, FixedPoint.divide(frameWidth + 1 << 16, GameState.fixedTwo)));
        int guideSideY = FixedPoint.truncInt(shiftY(heading, FixedPoint.divide(frameWidth + 1 << 16, GameState.fixedTwo)));
        // The guide triangle's base sits slightly behind the frame's front, (pulsePower+10)/20, and
        // is twice as wide.
        guideX1 = targetX + (guideSideX << 1) + (spanX * (pulsePower + 10)) / 20;
        guideY1 = targetY + (guideSideY << 1) + (spanY * (pulsePower + 10)) / 20;
        guideX2 = targetX - (guideSideX << 1) + (spanX * (pulsePower + 10)) / 20;
        guideY2 = targetY - (guideSideY << 1) + (spanY * (pulsePower + 10)) / 20;
    }

    /**
     * pulsePower bounces between minPower (1) and maxPower (35). It doubles as launch power, since
     * fire() sets speed = pulsePower << 16.
     */
    private void pulseScale()
    {
        if(pulseRising)
        {
            // Starting from 1 the values run 2, 3 … 35, where rising turns off, then 34 … 1, where
            // it turns back on.
            pulsePower++;
            if(pulsePower >= maxPower)
                pulseRising = false;
        } else
        {
            pulsePower--;
            if(pulsePower <= minPower)
                pulseRising = true;
        }
        // The arrow tip reaches (pulsePower+20)/20 of the span: 1.05 at 1, 2.75 at 35.
        aimX = targetX + (spanX * (pulsePower + 20)) / 20;
        aimY = targetY + (spanY * (pulsePower + 20)) / 20;
    }

    /**
     * Converts the 16.16 velocity back into speed and heading. The ratio passed to asin() depends
     * on the quadrant, so the arcsine is measured from the axis that the quadrant's bound lies on.
     * Example: velocity (3, −4) pixels gives speed 5, ratio 4/5 from the up-right case, and
     * heading angle90 minus asin(0.8), up and to the right.
     */
    private void updateAngle()
    {
        speed = FixedPoint.sqrt(FixedPoint.multiply(velocityX, velocityX) + FixedPoint.multiply(velocityY, velocityY));
        if(speed < 4)
            speed = FixedPoint.multiply(-65536, speed);
        int absX = FixedPoint.absolute(velocityX);
        int absY = FixedPoint.absolute(velocityY);
        // A speed of exactly 4 leaves the heading unchanged.
        if(speed == 4)
            return;
        if(velocityX >= 4 && velocityY < 4 || velocityX < 4 && velocityY >= 4)
        {
            int ratio;
            // Clamped so rounding never pushes asin out of range.
            if((ratio = FixedPoint.divide(absY, speed)) > 65536)
                ratio = 65536;
            heading = asin(ratio);
        } else
        {
            int ratio;
            if((ratio = FixedPoint.divide(absX, speed)) > 65536)
                ratio = 65536;
            heading = asin(ratio);
        }
        // Each quadrant subtracts the arcsine from its upper bound: angle90 for up-right, angle180
        // for down-right, angle270 for down-left and angle360 for up-left.
        if(velocityX >= 4 && velocityY < 4)
        {
            heading = GameState.angle90 - heading;
            return;
        }
        if(velocityX >= 4 && velocityY > 4)
        {
            heading = GameState.angle180 - heading;
            return;
        }
        if(velocityX < 4 && velocityY >= 4)
        {
            heading = GameState.angle270 - heading;
            return;
        }
        heading = GameState.angle360 - heading;
    }

    /**
     * Steps heading 5<<16 counter-clockwise while aiming. Exactly 5<<16 goes to 4 rather than 0,
     * and a result below 4 wraps by adding angle360.
     */
    private void rotateLeft()
    {
        if(GameState.levelComplete)
            return;
        // The timestamp is static, so the 60 ms throttle is shared by both directions and by every
        // ball.
        if(System.currentTimeMillis() - GameState.lastRotateTime < 60L)
            return;
        GameState.lastRotateTime = System.currentTimeMillis();
        if(aiming && GameState.awaitingShot)
        {
            if(heading == 327680)
            {
                heading = 4;
                return;
            }
            heading -= 327680;
            if(heading < 4)
                heading = GameState.angle360 + heading;
        }
    }

    /**
     * Steps 5<<16 clockwise. 355<<16 jumps to 4, and anything past angle360 wraps.
     */
    private void rotateRight()
    {
        if(GameState.levelComplete)
            return;
        if(System.currentTimeMillis() - GameState.lastRotateTime < 60L)
            return;
        GameState.lastRotateTime = System.currentTimeMillis();
        if(aiming && GameState.awaitingShot)
        {
            if(heading == 23265280)
            {
                heading = 4;
                return;
            }
            heading += 327680;
            if(heading > GameState.angle360)
                heading -= GameState.angle360;
        }
    }

    /**
     * Starts the charge for this ball. It refreshes the anchors, spreads the side balls 20<<16
     * either side of this heading when multi-ball is armed, chooses arc or straight flight, and
     * takes the first pulse step.
     */
    private void startCharging()
    {
        if(aiming)
        {
            updateSize();
            if(GameState.multiBallArmed)
            {
                // Multi-ball needs the side balls. Without them the whole start is skipped.
                if(canvas.gameController.leftSprite == null)
                    return;
                canvas.gameController.leftSprite.heading = heading - 1310720;
                canvas.gameController.rightSprite.heading = heading + 1310720;
                // A left heading below 4 wraps up by angle360. Example: a main heading of 10<<16
                // gives the left ball angle360 minus 10<<16.
                if(canvas.gameController.leftSprite.heading < 4)
                    canvas.gameController.leftSprite.heading = GameState.angle360 + canvas.gameController.leftSprite.heading;
                if(canvas.gameController.rightSprite.heading > GameState.angle360)
                    canvas.gameController.rightSprite.heading = canvas.gameController.rightSprite.heading - GameState.angle360;
                canvas.gameController.leftSprite.updateSize();
                canvas.gameController.rightSprite.updateSize();
            }
            // With the arc armed the shot flies as an arc. Clearing simulation makes flyArc build
            // a fresh camera.
            if(GameState.arcArmed)
            {
                arcFlight = true;
                arcTicks = 0;
                arcPhase = 1;
                simulation = null;
            } else
            {
                arcFlight = false;
            }
            pulseScale();
            charging = true;
        }
    }

    /**
     * Arc flight. On the first call it builds a Camera aimed from the target point to
     * (GameState.ballX, GameState.ballY), with pitch pulsePower + 20 and enough power to land at that distance. Every call advances the flight
     * and feeds the per-tick screen displacement back as velocity.
     */
    private void flyArc()
    {
        // Built once per shot and cleared by startCharging().
        if(simulation == null)
        {
            simulation = new Camera();
            Camera camera = simulation;
            // from is the front anchor and to is the ball sprite position recorded while aiming,
            // so the arc spans the distance between those two points.
            Point from = new Point(targetX, targetY);
            Point to = new Point(GameState.ballX, GameState.ballY);
            int launchPitch = pulsePower + 20;
            camera.setLaunch(from.x, from.y);
            // Both points go through the Camera projection, and the distance is measured between
            // the projected points.
            Vec3 fromWorld = Camera.toProjected(from);
            Vec3 toWorld = Camera.toProjected(to);
            int dx = toWorld.x - fromWorld.x;
            int dy = toWorld.y - fromWorld.y;
            int distance = IntSqrt.isqrt(dx * dx + dy * dy);
            // The same two points are projected again for the yaw.
            Vec3 startWorld = Camera.toProjected(from);
            Vec3 endWorld = Camera.toProjected(to);
            int deltaX = endWorld.x - startWorld.x;
            int deltaY = endWorld.y - startWorld.y;
            int yaw;
            if(deltaX == 0 && deltaY == 0)
                yaw = 0;
            else
            {
                // A zero deltaY becomes 0.005, and a zero deltaX divides by 0.005 instead, so the
                // slope is never a division by zero.
                if(deltaY == 0)
                    deltaY = MathUtil.parseFixed("0.005");
                long slope;
                if(deltaX == 0)
                {
                    slope = MathUtil.divide(MathUtil.toFixed(deltaY), MathUtil.parseFixed("0.005"));
                } else
                {
                    slope = MathUtil.toFixed(deltaY) / deltaX;
                }
                int slopeValue = MathUtil.atan(slope);
                // yaw comes from the arctangent of the slope. It is offset by 737280 in the listed
                // cases and used as is otherwise, and a zero arctangent picks 180 or 0 depending
                // on which side the target lies.
                if(endWorld.y > startWorld.y)
                {
                    if(slopeValue <= 205)
                        yaw = MathUtil.toInt(slopeValue + 737280);
                    else
                        yaw = slopeValue == 0 ? startWorld.x > endWorld.x ? 180 : 0 : MathUtil.toInt(slopeValue);
                } else
                if(endWorld.y < startWorld.y && slopeValue >= 205)
                    yaw = MathUtil.toInt(slopeValue + 737280);
                else
                    yaw = slopeValue == 0 ? startWorld.x > endWorld.x ? 180 : 0 : MathUtil.toInt(slopeValue);
            }
            // Power is the square root of distance · 10 / sin(2·pitch). This matches the range of a projectile
            // under the gravity used below, where z = t·(vz − 5t).
            int launchPower = MathUtil.toInt(MathUtil.sqrt(distance * MathUtil.divide(MathUtil.toFixed(10), MathUtil.sin(MathUtil.toFixed(launchPitch << 1)))));
            // The camera's motion state is cleared before the launch angles and power are set.
            camera.travelled = 0;
            camera.bounces = 0;
            camera.step = 8192;
            camera.launchScreen.copyFrom(from);
            camera.launchWorld = Camera.toProjected(camera.launchScreen);
            camera.time = 0;
            camera.duration = 0;
            camera.landed = false;
            camera.screenPos.reset();
            camera.worldPos.reset();
            camera.landingWorld.reset();
            camera.landingScreen.reset();
            camera.screenDelta.reset();
            camera.worldDelta.reset();
            camera.setPitchAndYaw(launchPitch, yaw);
            camera.setPower(launchPower);
            // duration is derived from velocityZ. landingWorld is where the constant horizontal
            // velocity has carried the ball by then, added to the launch point and projected back
            // to the screen.
            camera.duration = IntSqrt.abs(MathUtil.multiply(camera.velocityZ, 819));
            camera.landingWorld.x = MathUtil.toInt(MathUtil.multiply(camera.velocityX, camera.duration));
            camera.landingWorld.y = MathUtil.toInt(MathUtil.multiply(camera.velocityY, camera.duration));
            camera.landingWorld.z = 0;
            camera.landingWorld.add(camera.launchWorld);
            camera.landingScreen = Camera.toPoint(camera.landingWorld);
            Vec3 worldPos;
            (worldPos = new Vec3()).reset();
            // At time zero every product is zero, so worldPos starts at launchWorld.
            if(camera.duration >= 0)
            {
                worldPos.x = MathUtil.toInt(MathUtil.multiply(camera.velocityX, 0));
                worldPos.y = MathUtil.toInt(MathUtil.multiply(camera.velocityY, 0));
                worldPos.z = MathUtil.toInt(MathUtil.multiply(0, camera.velocityZ));
                if(worldPos.z < 0)
                    worldPos.z = 0;
                worldPos.add(camera.launchWorld);
            }
            camera.worldPos = worldPos;
            camera.screenPos = Camera.toPoint(camera.worldPos);
            int cameraPower = camera.power;
            int pitchAngle = MathUtil.toFixed(camera.pitch);
            int yawAngle = MathUtil.toFixed(camera.yaw);
            int horizontal;
            int forwardX = MathUtil.multiply(horizontal = cameraPower * MathUtil.cos(pitchAngle), MathUtil.cos(yawAngle));
            int forwardY = MathUtil.multiply(horizontal, MathUtil.sin(yawAngle));
            int flightTime = IntSqrt.abs(MathUtil.multiply(cameraPower * MathUtil.sin(pitchAngle), 819));
            int rangeX = MathUtil.toInt(MathUtil.multiply(forwardX, flightTime));
            int rangeY = MathUtil.toInt(MathUtil.multiply(forwardY, flightTime));
            IntSqrt.isqrt(rangeX * rangeX + rangeY * rangeY);
            // The view is reset and the camera is placed at the launch screen point. The landing
            // point is stored as its end.
            camera.position.copyFrom(camera.origin);
            camera.resetView();
            camera.computeCamera(camera.extent);
            camera.position.x = camera.screenPos.x;
            camera.position.y = camera.screenPos.y;
            camera.endPoint.reset();
            camera.endWorld.reset();
            camera.endWorld.copyFrom(camera.landingWorld);
            camera.endPoint.copyFrom(camera.landingScreen);
            simulation.running = true;
        }
        Camera camera = simulation;
        // Each call advances time by step times 0.1.
        int stepScale = MathUtil.parseFixed("0.1");
        if(camera.running)
        {
            int advance = MathUtil.multiply(camera.step, stepScale);
            camera.time += advance;
            if(!camera.landed)
                camera.travelled += advance;
            // On the call that passes duration, time is clamped to it and travelled loses the
            // overshoot. The ball is placed exactly on the landing point with zero deltas, and
            // bounces counts the landing.
            if(!camera.landed && camera.time >= camera.duration)
            {
                camera.travelled -= camera.time - camera.duration;
                camera.time = camera.duration;
                camera.landed = true;
                camera.worldPos.copyFrom(camera.landingWorld);
                camera.screenPos.copyFrom(camera.landingScreen);
                camera.screenDelta.reset();
                camera.worldDelta.reset();
                camera.resetView();
                camera.position.x = camera.screenPos.x;
                camera.position.y = camera.screenPos.y;
                camera.bounces++;
            }
            if(!camera.landed)
            {
                // The position at time t is the launch point plus velocity times t horizontally,
                // with z on the parabola. The screen delta is the change of the projected position
                // since the previous call.
                camera.screenDelta.set(camera.position.x, camera.position.y);
                camera.worldDelta.copyFrom(camera.worldPos);
                camera.worldPos.x = MathUtil.toInt(MathUtil.multiply(camera.velocityX, camera.time));
                camera.worldPos.y = MathUtil.toInt(MathUtil.multiply(camera.velocityY, camera.time));
                camera.worldPos.z = MathUtil.toInt(MathUtil.multiply(camera.time, camera.velocityZ - 5 * camera.time));
                camera.worldPos.add(camera.launchWorld);
                camera.screenPos = Camera.toPoint(camera.worldPos);
                camera.worldDelta.x = camera.worldPos.x - camera.worldDelta.x;
                camera.worldDelta.y = camera.worldPos.y - camera.worldDelta.y;
                camera.worldDelta.z = camera.worldPos.z - camera.worldDelta.z;
                camera.position.x = camera.screenPos.x;
                camera.position.y = camera.screenPos.y;
                camera.screenDelta.x = camera.position.x - camera.screenDelta.x;
                camera.screenDelta.y = camera.position.y - camera.screenDelta.y;
            }
            camera.computeCamera(camera.extent);
        }
        // After landing the deltas are zero, so the ball stops. checkFlightEnd then ends the flight
        // once no shots remain.
        velocityX = simulation.screenDelta.x << 16;
        velocityY = simulation.screenDelta.y << 16;
        // pathEndIndex picks the end offset in the side-path offset tables. It falls back to 0 when
        // trailOffsetsX has one entry.
        pathEndIndex = 1;
        if(pathEndIndex > GameState.trailOffsetsX.length - 1)
            pathEndIndex = 0;
    }

    /**
     * Returns the ball to aiming and resets the tick and speed. awaitingShot is still false after
     * fire(), so updateSize() takes its flight branch and rebuilds target and origin around mid.
     */
    private void endFlight()
    {
        if(GameState.introRunning)
        {
            GameState.introRunning = false;
            GameState.baseX = MainScreen.screenWidth;
            // introRunning is cleared first, so setPaused(true) really sets showingTitle.
            setPaused(true);
        }
        GameState.tick = 0;
        speed = 4;
        aiming = true;
        updateSize();
    }

    /**
     * While introRunning is set, a request to set showingTitle is turned into clearing it.
     */
    public static void setPaused(boolean value)
    {
        if(value && GameState.introRunning)
        {
            GameState.showingTitle = false;
            return;
        }
        GameState.showingTitle = value;
    }

    /**
     * Applies one hit on tile from the ball (byBall), a spark (shot), a bomb, or a queued blast
     * (chained). The walled state takes priority over the tile type: a walled tile stops sparks
     * and bombs, and stops or bounces the ball. Otherwise the type decides: breakable types count
     * and pop, '2' bursts into sparks, '5' blasts its block, '6' walls its neighbours, 'j' and 'k'
     * stop the ball, and 'l' bounces it.
     */
    private void handleHit(Enemy tile, boolean byBall, Shot shot, FixedPoint bomb, boolean chained)
    {
        // A tile that is no longer alive is ignored.
        if(!tile.alive)
            return;
        if(tile.walled)
        {
            if(!byBall)
            {
                if(shot != null)
                    GameState.sparks.removeElement(shot);
                if(bomb != null)
                    GameState.bombs.removeElement(bomb);
            } else
            {
                // The front anchor moves to the crossing point before rest or bounce is decided.
                targetX = hitPoint.x;
                targetY = hitPoint.y;
                snapToTarget();
                if(arcFlight)
                {
                    settling = true;
                    endFlight();
                } else
                if(hitSide == 3 && speed <= restSpeed)
                {
                    // Rest only on a top face and only at or below the restSpeed threshold. Otherwise
                    // the bounce is applied next tick.
                    bouncePending = false;
                    endFlight();
                } else
                {
                    currentTile = tile;
                    bouncePending = true;
                }
            }
            return;
        }
        switch(tile.type)
        {
        // Types not listed leave passedThrough false, so a ball touching one stops moving for that
        // tick in update().
        default:
            break;

        case 49: // '1'
        case 51: // '3'
        case 56: // '8'
        case 57: // '9'
        case 97: // 'a'
            // Breakable: counts toward percent and sets passedThrough, so the ball passes through
            // and keeps checking cells.
            GameState.tilesBroken++;
            passedThrough = true;
            tile.pop();
            // '9' arms multi-ball, '8' arms the arc shot, and 'a' drops a bomb at the tile's
            // position.
            if(tile.type == '9')
                GameState.multiBallArmed = true;
            if(tile.type == '8')
                GameState.arcArmed = true;

            if(tile.type == 'a')
                    GameState.bombs.addElement(new FixedPoint(tile.x, tile.y));
            // These three types also grant one extra shot.
            if(tile.type == '9' || tile.type == '3' || tile.type == '8'){
                canvas.gameController.levelInfo.shotLimit = canvas.gameController.levelInfo.shotLimit+1;
               
                }
            break;

        case 50: // '2'
            GameState.tilesBroken++;
            passedThrough = true;
            tile.pop();
            // Eight sparks leave the tile centre at headings from 4 up to 315<<16, roughly 45
            // apart.
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 4));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 2949120));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 5898240));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 8847360));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 11796480));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 15073280));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 17694720));
            GameState.sparks.addElement(new Shot(tile.x + 7, tile.y + 9, 20643840));
            // Tails are recomputed for the whole list, so the new sparks have a line to draw
            // before their first move.
            for(int i = 0; i < GameState.sparks.size(); i++)
                computeLine((Shot)GameState.sparks.elementAt(i));

            if(GameState.levelId == 5182)
                canvas.gameController.bonusShown = true;
            break;

        case 54: // '6'
            GameState.tilesBroken++;
            passedThrough = true;
            tile.pop();
            // The block is gathered before the chained check, but a chained '6' walls nothing.
            Enemy neighbours[] = collectCells(tile.x, tile.y, false);
            if(chained)
                return;
            // Live neighbours other than 'l', 'j', 'k' and '6' become walled. From then on they
            // stop sparks and bombs and make the ball stop or bounce.
            for(int i = 0; i < neighbours.length; i++)
                if(neighbours[i] != null && neighbours[i].alive && neighbours[i].type != 'l' && neighbours[i].type != 'j' && neighbours[i].type != 'k')
                    if(neighbours[i].type != '6')
                        neighbours[i].walled = true;

            break;

        case 106: // 'j'
            // A chained hit only pops a 'j'.
            if(chained)
            {
                tile.pop();
                break;
            }
            if(byBall)
            {
                settling = true;
                targetX = hitPoint.x;
                targetY = hitPoint.y;
                snapToTarget();
                endFlight();
            } else
            if(shot != null)
                GameState.sparks.removeElement(shot);
            tile.pop();
            break;

        case 107: // 'k'
            // The 'k' case never pops the tile, whoever hits it.
            if(chained)
                break;
            if(byBall)
            {
                settling = true;
                targetX = hitPoint.x;
                targetY = hitPoint.y;
                snapToTarget();
                endFlight();
                break;
            }
            if(shot != null)
                GameState.sparks.removeElement(shot);
            if(bomb != null)
                GameState.bombs.removeElement(bomb);
            break;

        case 53: // '5'
            // A '5' hit queues every live tile in its 5×5 block for chained hits on the following
            // ticks and ends the ball's flight. shaking holds the end-of-shot check until
            // paint's countdown clears it.
            GameState.shakeCount = 0;
            GameState.shaking = true;
            blasted = true;
            GameState.tilesBroken++;
            tile.pop();
            endFlight();
            Enemy around[] = collectCells(tile.x, tile.y, false);
            for(int i = 0; i < around.length; i++)
            {
                if(around[i] != null && around[i].alive)
                    GameState.queuedTiles.addElement(around[i]);
            }

            if(bomb != null)
                GameState.bombs.removeElement(bomb);
            if(GameState.levelId == 5182)
                canvas.gameController.bonusShown = true;
            break;

        case 108: // 'l'
            // Chained hits leave 'l' tiles untouched.
            if(chained)
                break;
            if(!byBall)
            {
                if(shot != null)
                    GameState.sparks.removeElement(shot);
                if(bomb != null)
                    GameState.bombs.removeElement(bomb);
            } else
            {
                targetX = hitPoint.x;
                targetY = hitPoint.y;
                snapToTarget();
                if(arcFlight)
                {
                    settling = true;
                    endFlight();
                } else
                if(hitSide == 3 && speed <= restSpeed)
                {
                    bouncePending = false;
                    endFlight();
                    // setCharged gets false when the ball rests and true when a bounce is queued,
                    // together with the face in hitSide.
                    tile.setCharged(false, hitSide);
                } else
                {
                    currentTile = tile;
                    bouncePending = true;
                    tile.setCharged(true, hitSide);
                }
            }
            break;
        }
    }

    /**
     * Scans the 12×9 grid for the first live tile whose box, widened by one pixel on the right and
     * bottom, contains the front anchor, and hits it as the ball. Each call hits at most one tile.
     */
    private void checkTouch()
    {
        tileMap = canvas.gameController.levelInfo.tileMap;
        for(int column = 0; column < 12; column++)
            for(int row = 0; row < 9; row++)
            {
                Enemy tile;
                if((tile = tileAt(column, row)) != null && tile.alive && targetX >= tile.x && targetX <= tile.x + 14 + 1 && targetY >= tile.y && targetY <= tile.y + 19 + 1)
                {
                    handleHit(tile, true, null, null, false);
                    return;
                }
            }

    }

    /**
     * Puts the spark's tail 6 pixels behind its head along its angle. paint() draws the line
     * between the two.
     */
    private static void computeLine(Shot shot)
    {
        int dx = FixedPoint.truncInt(vectorX(shot.angle, 393216));
        int dy = FixedPoint.truncInt(vectorY(shot.angle, 393216));
        shot.tailX = shot.x - dx;
        shot.tailY = shot.y - dy;
    }

    /**
     * Ends a flight when the arc has landed or, in a straight flight, when the ball leaves the bottom or
     * either side by more than its radius. There is no top-edge test, so a ball above the screen
     * stays in flight. Pending sparks delay the reset.
     */
    private void checkFlightEnd()
    {
        if(arcFlight)
        {
            if(simulation != null && simulation.landed && GameState.sparks.size() == 0)
                endFlight();
        } else
        if((targetY >= MainScreen.screenHeight + ballRadius || targetX <= -ballRadius || targetX >= MainScreen.screenWidth + ballRadius) && GameState.sparks.size() == 0)
        {
            endFlight();
        }
    }

    /**
     * Draws sparks as black lines, bombs with tile sprite 28, the aim frame and guide, the
     * launcher sprite and the ball, then advances the shake timer. The timer lives here, so
     * shaking, and the end-of-shot check that waits on it, depend on paint() being called.
     */
    public final void paint(Graphics graphics)
    {
        if(levelActive)
        {
            for(int i = 0; i < GameState.sparks.size(); i++)
            {
                Shot shot = (Shot)GameState.sparks.elementAt(i);
                graphics.setColor(0, 0, 0);
                graphics.drawLine(shot.x, shot.y, shot.tailX, shot.tailY);
            }

            for(int i = 0; i < GameState.bombs.size(); i++)
            {
                FixedPoint bomb = (FixedPoint)GameState.bombs.elementAt(i);
                GameState.tileSprites[28].draw(graphics, bomb.x, bomb.y, 0);
            }

        }
        // The aim frame appears only while this ball waits to fire, with no blast or end state
        // showing and the front anchor not more than a radius below the screen.
        if((!GameState.shaking || GameState.awaitingShot) && !GameState.gameOver && !GameState.levelComplete && !blasted && aiming && GameState.awaitingShot && levelActive && targetY <= MainScreen.screenHeight + ballRadius)
        {
            graphics.setColor(216, 28, 45);
            graphics.fillTriangle(frameX1, frameY1, frameX2, frameY2, frameX3, frameY3);
            graphics.setColor(216, 28, 45);
            graphics.fillTriangle(frameX2, frameY2, frameX3, frameY3, frameX4, frameY4);
            graphics.setColor(216, 28, 45);
            graphics.fillTriangle(aimX, aimY, guideX1, guideY1, guideX2, guideY2);
        }
        if(levelActive && !canvas.gameController.bonusShown)
            GameState.ballSprites[19].draw(graphics, LevelParser.startX + GameState.centerOffsetX, LevelParser.startY + GameState.centerOffsetY, 0);
        if(!canvas.gameController.bonusShown)
            drawBall(graphics);
        // Effect timer: shaking lasts shakeLength paint calls, then clears.
        if(GameState.shaking && GameState.shakeCount < GameState.shakeLength)
        {
            GameState.shakeCount++;
            return;
        }
        GameState.shakeCount = 0;
        GameState.shaking = false;
    }

    /**
     * Draws the ball and then either its arrow or, in an arc flight, an animated trail. The
     * heading is rounded down to a multiple of 5 and picks an arrow frame and, while aiming, a
     * ball frame. Each quadrant reuses the same frames with its own transform.
     */
    private void drawBall(Graphics graphics)
    {
        int arrowFrame = 0;
        int angle;
        // Example: heading 47.8<<16 truncates to 47 and rounds down to 45. A value of 360 maps
        // back to 0.
        if((angle = (FixedPoint.truncInt(heading) / 5) * 5) == 360)
            angle = 0;
        int transform = 0;
        switch(angle)
        {
        case 0:
        case 180:
        case 360:
            arrowFrame = 17;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 0;
            break;

        case 5:
        case 95:
        case 185:
        case 275:
            arrowFrame = 8;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 9;
            break;

        case 10:
        case 100:
        case 190:
        case 280:
            arrowFrame = 0;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 1;
            break;

        case 15:
        case 105:
        case 195:
        case 285:
            arrowFrame = 1;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 2;
            break;

        case 20:
        case 110:
        case 200:
        case 290:
            arrowFrame = 2;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 3;
            break;

        case 25:
        case 115:
        case 205:
        case 295:
            arrowFrame = 3;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 4;
            break;

        case 30:
        case 120:
        case 210:
        case 300:
            arrowFrame = 4;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 5;
            break;

        case 35:
        case 125:
        case 215:
        case 305:
            arrowFrame = 5;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 6;
            break;

        case 40:
        case 130:
        case 220:
        case 310:
            arrowFrame = 6;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 7;
            break;

        case 45:
        case 135:
        case 225:
        case 315:
            arrowFrame = 7;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 8;
            break;

        case 50:
        case 140:
        case 230:
        case 320:
            arrowFrame = 9;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 10;
            break;

        case 55:
        case 145:
        case 235:
        case 325:
            arrowFrame = 10;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 11;
            break;

        case 60:
        case 150:
        case 240:
        case 330:
            arrowFrame = 11;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 12;
            break;

        case 65:
        case 155:
        case 245:
        case 335:
            arrowFrame = 12;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 13;
            break;

        case 70:
        case 160:
        case 250:
        case 340:
            arrowFrame = 13;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 14;
            break;

        case 75:
        case 165:
        case 255:
        case 345:
            arrowFrame = 14;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 15;
            break;

        case 80:
        case 170:
        case 260:
        case 350:
            arrowFrame = 15;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 16;
            break;

        case 85:
        case 175:
        case 265:
        case 355:
            arrowFrame = 16;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 17;
            break;

        case 90:
        case 270:
            arrowFrame = 18;
            if(aiming && GameState.awaitingShot)
                GameState.ballFrame = 18;
            break;

        default:
            break;
        }
        // In the first quadrant the step indexes the offset tables directly, 0 through 18 for 0 to
        // 90, so those tables need 19 entries.
        int step = angle / 5;
        int arrowX;
        int arrowY;
        // In the other quadrants the index is the step within the quadrant, and the X and Y offset
        // tables swap roles as the sprite turns.
        if(angle > 90 && angle < 180)
        {
            int index = (angle - 90) / 5;
            transform = 5;
            arrowX = targetX - (GameState.arrowSprites[arrowFrame].getTransformedWidth(5) - GameState.arrowOffsetsY[index]);
            arrowY = targetY - GameState.arrowOffsetsX[index];
            // GameState.ballX, GameState.ballY and ballTransform are updated only while aiming. In
            // flight the last aimed values are reused.
            if(aiming && GameState.awaitingShot)
            {
                GameState.ballX = originX - (GameState.ballSprites[GameState.ballFrame].getTransformedWidth(5) - GameState.ballOffsetsY[index]);
                GameState.ballY = originY - GameState.ballOffsetsX[index];
            }
        } else
        if(angle >= 180 && angle <= 270)
        {
            int index = (angle - 180) / 5;
            transform = 3;
            arrowX = targetX - (GameState.arrowSprites[arrowFrame].getTransformedWidth(3) - GameState.arrowOffsetsX[index]);
            arrowY = targetY - (GameState.arrowSprites[arrowFrame].getTransformedHeight(3) - GameState.arrowOffsetsY[index]);
            if(aiming && GameState.awaitingShot)
            {
                GameState.ballX = originX - (GameState.ballSprites[GameState.ballFrame].getTransformedWidth(3) - GameState.ballOffsetsX[index]);
                GameState.ballY = originY - (GameState.ballSprites[GameState.ballFrame].getTransformedHeight(3) - GameState.ballOffsetsY[index]);
            }
        } else
        if(angle > 270 && angle < 360)
        {
            int index = (angle - 270) / 5;
            transform = 6;
            arrowX = targetX - GameState.arrowOffsetsY[index];
            arrowY = targetY - (GameState.arrowSprites[arrowFrame].getTransformedHeight(6) - GameState.arrowOffsetsX[index]);
            if(aiming && GameState.awaitingShot)
            {
                GameState.ballX = originX - GameState.ballOffsetsY[index];
                GameState.ballY = originY - (GameState.ballSprites[GameState.ballFrame].getTransformedHeight(6) - GameState.ballOffsetsX[index]);
            }
        } else
        {
            arrowX = targetX - GameState.arrowOffsetsX[step];
            arrowY = targetY - GameState.arrowOffsetsY[step];
            if(aiming && GameState.awaitingShot)
            {
                GameState.ballX = originX - GameState.ballOffsetsX[step];
                GameState.ballY = originY - GameState.ballOffsetsY[step];
            }
        }
        if(aiming && GameState.awaitingShot)
            GameState.ballTransform = transform;
        GameState.ballSprites[GameState.ballFrame].draw(graphics, GameState.ballX - GameState.ballSprites[GameState.ballFrame].getTransformedX(GameState.ballTransform), GameState.ballY - GameState.ballSprites[GameState.ballFrame].getTransformedY(GameState.ballTransform), GameState.ballTransform);
        // The arrow and trail are hidden during effects, after the level ends and after a '5' blast.
        if(GameState.shaking && !GameState.awaitingShot || GameState.gameOver || GameState.levelComplete || blasted)
            return;
        if(arcFlight && (!aiming || !GameState.awaitingShot))
        {
            // The trail cycles seven frames by arcTicks.
            int trailIndex = arcTicks % 7;
            int trailFrame = 0;
            switch(trailIndex)
            {
            case 0:
                trailFrame = 0;
                break;

            case 1:
                trailFrame = 1;
                break;

            case 2:
                trailFrame = 2;
                break;

            case 3:
                trailFrame = 3;
                break;

            case 4:
                trailFrame = 4;
                break;

            case 5:
                trailFrame = 5;
                break;

            case 6:
                trailFrame = 6;
                break;

            default:
                break;
            }
            GameState.trailSprites[trailFrame].draw(graphics, targetX - GameState.trailOffsetsX[trailIndex], targetY - GameState.trailOffsetsY[trailIndex], 0);
            return;
        }
        // The arrow is drawn at the front anchor, shifted by its per-frame offsets and transformed
        // origin.
        GameState.arrowSprites[arrowFrame].draw(graphics, arrowX - GameState.arrowSprites[arrowFrame].getTransformedX(transform), arrowY - GameState.arrowSprites[arrowFrame].getTransformedY(transform), transform);
    }

    /**
     * Releases the shot at the current pulse power. While introStep is nonzero, each call first
     * steps a message sequence, and after three messages it fires at full power.
     */
    final void fire()
    {
        // Starting inside a tile sets startedInTile for the first flight tick.
        Enemy cells[] = collectCells(targetX, targetY, false);
        for(int i = 0; i < cells.length; i++)
        {
            // The test uses each cell's 14×19 box, including its far edges.
            if(cells[i] != null && targetX >= cells[i].x && targetX <= cells[i].x + 14 && targetY >= cells[i].y && targetY <= cells[i].y + 19)
            {
                startedInTile = true;
                break;
            }
        }

        if(GameState.introStep != 0)
        {
            // A new message is shown only when the board has stopped sliding (slideX 0). The
            // message key is 46 plus the current step.
            if(canvas.gameBoard.slideX == 0)
            {
                canvas.gameBoard.startSlideIn();
                canvas.gameBoard.messageBar.setTextFromKey(46 + GameState.introStep, MainScreen.screenWidth - (canvas.gameBoard.margin << 1), canvas.gameBoard.panelLines);
                GameState.introStep++;
            }
            if(GameState.introStep > 3)
            {
                // From here the launch matches the normal branch below, at maxPower.
                pulsePower = maxPower;
                if(aiming && GameState.awaitingShot)
                {
                    GameState.awaitingShot = false;
                    if(!GameState.cheatsEnabled && !GameState.introRunning)
                        GameState.shotsUsed++;
                    aiming = false;
                    speed = pulsePower << 16;
                    MainScreen.playSound(4);
                    if(GameState.multiBallArmed)
                    {
                        canvas.gameController.leftSprite.speed = pulsePower << 16;
                        canvas.gameController.rightSprite.speed = pulsePower << 16;
                        canvas.gameController.rightSprite.aiming = false;
                        canvas.gameController.leftSprite.aiming = false;
                        GameState.multiBallInPlay = true;
                        GameState.multiBallArmed = false;
                    }
                    if(GameState.arcArmed)
                        GameState.arcArmed = false;
                    lastAngle = heading;
                    if(heading != 0 && heading != 4)
                    {
                        straightShot = false;
                    } else
                    {
                        straightShot = true;
                        heading = 327680;
                    }
                    charging = false;
                    System.out.println(new StringBuffer("angle is ").append(heading).append(",").append(speed).toString());
                }
                // introStep returns to 0 even when this ball was not aiming.
                GameState.introStep = 0;
                return;
            }
        } else
        if(aiming && GameState.awaitingShot)
        {
            // Clearing awaitingShot is what later lets the end-of-shot check in update() run, once
            // every ball is aiming again.
            GameState.awaitingShot = false;
            if(!GameState.cheatsEnabled && !GameState.introRunning)
                GameState.shotsUsed++;
            aiming = false;
            // Power maps straight to speed. Example: pulsePower 20 launches at 20<<16, twenty
            // pixels per tick before gravity.
            speed = pulsePower << 16;
            MainScreen.playSound(4);
            if(GameState.multiBallArmed)
            {
                canvas.gameController.leftSprite.speed = pulsePower << 16;
                canvas.gameController.rightSprite.speed = pulsePower << 16;
                canvas.gameController.rightSprite.aiming = false;
                canvas.gameController.leftSprite.aiming = false;
                GameState.multiBallInPlay = true;
                GameState.multiBallArmed = false;
            }
            if(GameState.arcArmed)
                GameState.arcArmed = false;
            // The heading is stored before the straight-shot adjustment, so reset() brings back 4
            // rather than 5<<16.
            lastAngle = heading;
            if(heading != 0 && heading != 4)
            {
                straightShot = false;
            } else
            {
                // A shot at heading 0 or 4 flies at 5<<16 with velocityX held at 4.
                heading = 327680;
                straightShot = true;
            }
            charging = false;
            System.out.println(new StringBuffer("angle is ").append(heading).append(",").append(speed).toString());
        }
    }

    /**
     * Key codes are passed in as bytes, and 0 means release. Only release clears lastKey, which
     * lets update() fire a charging shot.
     */
    public final void keyPressed(byte key)
    {
        // Code 21 is folded into 8 before anything else.
        if(key == 21)
            key = 8;
        if(key == 0)
        {
            lastKey = 0;
            return;
        }
        // While a key is held, a different new key is treated as the held one.
        if(GameState.keyHeld && lastKey != key && lastKey != 0)
            key = lastKey;
        currentKey = key;
        if(!GameState.showingTitle && !GameState.gameOver)
        {
            GameState.keyHeld = true;
            switch(key)
            {
            case 1:
            case 2:
            case 18:
            case 20:
                // These keys both lower the volume and rotate left. The rotation is skipped when
                // the last key was 18 or 1, so holding those turns the ball only once per press.
                MainScreen.decreaseVolume();
                if(GameState.introStep != 0)
                {
                    lastKey = key;
                    return;
                }
                if(lastKey != 18 && lastKey != 1)
                    rotateLeft();
                break;

            case 5:
            case 6:
            case 22:
            case 24:
                MainScreen.increaseVolume();
                if(GameState.introStep != 0)
                {
                    lastKey = key;
                    return;
                }
                // Same rule for rightward rotation: after 24 or 6 the repeat does not turn.
                if(lastKey != 24 && lastKey != 6)
                    rotateRight();
                break;

            case 8:
            case 21:
                // The fire key starts charging. During the message sequence or after completion it
                // only records the key.
                if(GameState.introStep == 0 && !GameState.levelComplete)
                {
                    startCharging();
                    break;
                }
                lastKey = key;
                return;

            case 16:
                if(GameState.cheatsEnabled && !GameState.introRunning && GameState.introStep == 0)
                    canvas.gameController.advanceLevel();
                break;

            // Restart is refused during the message sequence and while showingTitle.
            case 29:
                if(GameState.introStep == 0 && !GameState.showingTitle)
                {
                    Stats level = canvas.gameController.levelInfo;
                    endFlight();
                    if(GameState.levelComplete)
                        GameState.score -= level.percent;
                    canvas.gameController.restart();
                    break;
                }
                return;

            default:
                break;
            }
            lastKey = key;
            return;
        }
        // On the title or game-over screen the key is only recorded.
        lastKey = key;
    }

    /**
     * Moves the rear anchor, from which the aiming branch of updateSize() builds the front anchor.
     */
    public final void setOrigin(int originX, int originY)
    {
        this.originX = originX;
        this.originY = originY;
    }
}
