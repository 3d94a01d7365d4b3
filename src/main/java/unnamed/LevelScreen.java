/*
 * Runs one level from load to finish. It loads the level data and shared sprite sets into static
 * GameState fields and places the main sprite at the level start, adding two more sprites when
 * multi-ball is armed. Each frame, render draws the board, the HUD and the overlay chosen by the
 * GameState flags. onKeyEvent sends input either to the in-level menu, with its quit and score
 * prompts, or to the main sprite and the end-of-level screens, which call restart or advanceLevel.
 * The per-screen image sets come from loadFrames and loadTiles and are dropped by clearImages or
 * releaseImages, so they reload the next time they are needed.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

    /**
     * Created by the constructor and placed again by layoutSprites. Most of render and the
     * non-menu part of onKeyEvent do nothing while it is null.
     */
    public UiHelper mainSprite;
    /**
     * Non-null only when layoutSprites ran with multiBallArmed set. render paints this sprite and
     * rightSprite only while multiBallInPlay is set and awaitingShot is clear.
     */
    public UiHelper leftSprite;
    public UiHelper rightSprite;
    /**
     * Reloaded by the constructor, restart and advanceLevel. A percent of 100 switches render and
     * onKeyEvent to the dialog-based end screen instead of the sliding banner.
     */
    public Stats levelInfo;
    /**
     * Filled by loadFrames. Index 1 is the banner that slides in when a level is complete, and
     * frames[frameIndex] is drawn at 0,0 behind it once it is centred.
     */
    public SpriteFrame[] frames;
    private SpriteFrame[] tiles;
    String label;
    /**
     * frameIndex and lastFrameTime form the banner animation timer. A lastFrameTime of 0 with
     * frameIndex 0 means timing has not started, and resetState returns it to that state.
     */
    private int frameIndex = 0;
    private long lastFrameTime = 0;
    /**
     * Start of the blink cycle for the armed-power icon frame. loadImages sets it, and render
     * restarts it once a full cycle has passed.
     */
    private long animStartTime = 0;
    /**
     * Zeroed whenever a level is restarted or advanced. The title branch of render tests it.
     */
    public int stepCount = 0;
    public MainScreen canvas;
    private SpriteSheet tileSheet;
    /**
     * Created and given the tile sheet by loadTiles, and nulled by clearImages and releaseImages.
     * render and the select and back keys dereference it when a level completes with percent 100,
     * so loadTiles must have run before then.
     */
    Cursor dialog;
    /**
     * While either prompt is open, the menu is drawn as a message box, up and down are ignored,
     * and confirm and back answer the prompt instead of the menu selection.
     */
    boolean scorePromptOpen = false;
    boolean quitPromptOpen = false;
    /**
     * Set elsewhere once the last level is done. Outside the menu, render then stops before any
     * overlay or HUD, and onKeyEvent accepts only 8 or 21.
     */
    public boolean finished = false;
    /**
     * With levelId 5182, this makes render draw renderPanel behind everything else.
     */
    public boolean bonusShown = false;
    /**
     * Starts at the screen width and drops by 20 per frame while finished, stopping at 0. For a
     * width of 240, that takes 12 frames. At 0, the pulsing icon and the bottom prompt appear.
     */
    public int slideOffset = MainScreen.screenWidth;
    /**
     * Visible width of the menu box, from 0 up to two thirds of the screen width. For a width of
     * 240, the cap is 160. At 15 per step, it passes 150 after ten steps and is clamped to 160 on
     * the eleventh.
     */
    int slideProgress = 0;
    /**
     * Text height plus 4 px of padding, recomputed on every renderMenu call.
     */
    private int lineHeight = 0;

    /**
     * Setting GameState.levelId before LevelParser.loadLevel matters, because loadLevel reads it. Id
     * 5133 is the first level: it queues a message picked by introStep, then bumps introStep and
     * marks the intro running so render skips the enemies and the bottom HUD.
     */
    public LevelScreen(MainScreen mainscreen, int levelId) {
        canvas = mainscreen;
        GameState.levelId = levelId;
        // Sound is stopped before the level loads, so nothing from the previous screen keeps
        // playing.
        MainScreen.stopSound();
        levelInfo = LevelParser.loadLevel(GameState.levelId);
        loadImages();
        if (mainSprite == null) {
            // The start point is the parsed level start, plus a fixed 14,19 offset, plus the
            // centring and origin offsets. layoutSprites uses the same sum, so a restarted sprite
            // lands in the same place. For example, startX 10 with both X offsets 0 gives x 24.
            mainSprite = new UiHelper(canvas, LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
            mainSprite.levelActive = true;
        }
        if (GameState.levelId == 5133) {
            canvas.gameBoard.startSlideIn();
            canvas.gameBoard.messageBar.setTextFromKey(46 + GameState.introStep, MainScreen.screenWidth - (canvas.gameBoard.margin << 1), canvas.gameBoard.panelLines);
            GameState.introStep++;
            GameState.introRunning = true;
        } else {
            // Other levels begin with UiHelper paused, just as advanceLevel leaves a new level.
            UiHelper.setPaused(true);
        }
    }

    /**
     * Loads each of the five shared sprite sets only when its GameState slot is null. A set loaded
     * once therefore survives level changes and restarts, and it is read again only after
     * releaseImages nulls it.
     */
    public final void loadImages() {
        if (GameState.tileSprites == null) {
            GameState.tileSprites = ResourceLoader.loadSprites(2051);
        }
        if (GameState.popSprites == null) {
            GameState.popSprites = ResourceLoader.loadSprites(5121);
        }
        if (GameState.arrowSprites == null) {
            GameState.arrowSprites = ResourceLoader.loadSprites(5123);
        }
        if (GameState.ballSprites == null) {
            GameState.ballSprites = ResourceLoader.loadSprites(5126);
        }
        if (GameState.trailSprites == null) {
            GameState.trailSprites = ResourceLoader.loadSprites(5122);
        }
        // Restarts the blink cycle of the armed-icon frame so it begins in its on phase.
        animStartTime = System.currentTimeMillis();
        // Called once after the loads, whether or not any set was actually loaded.
        ResourceLoader.release();
    }

    /**
     * Puts the dialog back on entry 0 and clears the banner timer. The dialog can be null after
     * clearImages, so it is checked first.
     */
    private void resetState() {
        if (dialog != null) {
            dialog.select(0);
        }
        frameIndex = 0;
        lastFrameTime = 0L;
    }

    /**
     * Does nothing without a main sprite. Otherwise it resets the main sprite and places it at the
     * level start.
     */
    public final void layoutSprites() {
        if (mainSprite != null) {
            mainSprite.reset();
            mainSprite.setOrigin(LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
            mainSprite.levelActive = true;
            // When multi-ball is armed, two fresh sprites are built at the same origin and reset
            // the same way as the main one. Otherwise both are dropped, so render and the rest of
            // the code see null.
            if (GameState.multiBallArmed) {
                leftSprite = new UiHelper(canvas, LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
                rightSprite = new UiHelper(canvas, LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
                leftSprite.reset();
                leftSprite.setOrigin(LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
                rightSprite.reset();
                rightSprite.setOrigin(LevelParser.startX + 14 + GameState.centerOffsetX + GameState.originOffsetX, LevelParser.startY + 19 + GameState.centerOffsetY + GameState.originOffsetY);
            } else {
                leftSprite = null;
                rightSprite = null;
            }
        }
    }

    /**
     * Rebuilds the current level from scratch. levelInfo is nulled and gc is requested before
     * loadLevel, so the old level can be collected before the new one is allocated. resetState runs
     * last, after the flags are cleared, so the dialog selection is fresh.
     */
    public final void restart() {
        bonusShown = false;
        MainScreen.stopSound();
        GameState.shaking = false;
        GameState.multiBallArmed = false;
        levelInfo = null;
        System.gc();
        levelInfo = LevelParser.loadLevel(GameState.levelId);
        // The per-level counters and end flags are cleared only when a main sprite exists, so the
        // HUD starts again from zero shots and zero tiles broken.
        if (mainSprite != null) {
            GameState.arcArmed = false;
            GameState.shotsUsed = 0;
            GameState.tilesBroken = 0;
            GameState.levelComplete = false;
            GameState.gameOver = false;
            // baseX at the screen width puts the end banners just past the right edge, ready for
            // render to slide them in.
            GameState.baseX = MainScreen.screenWidth;
            stepCount = 0;
        }
        // multiBallArmed was cleared above, so this layout leaves leftSprite and rightSprite null.
        layoutSprites();
        GameState.inMenu = false;
        scorePromptOpen = false;
        quitPromptOpen = false;
        resetState();
    }

    /**
     * Moves to the next screen id, clamped at 5182 (the last level), where unlockedLevels is pinned to
     * 50. If finished is set, this does nothing past stopping sound.
     */
    public final void advanceLevel() {
        MainScreen.stopSound();
        // Once finished is set, the level stays as it is, because the end panel is still showing.
        if (finished) {
            return;
        }
        GameState.shaking = false;
        GameState.multiBallArmed = false;
        resetState();
        // For example, 5181 becomes 5182. From 5182, the id becomes 5183 and is clamped back, so
        // the last level reloads.
        GameState.levelId++;
        if (GameState.levelId > 5182) {
            GameState.levelId = 5182;
            GameState.unlockedLevels = 50;
        }
        levelInfo = LevelParser.loadLevel(GameState.levelId);
        if (mainSprite != null) {
            GameState.shotsUsed = 0;
            GameState.tilesBroken = 0;
            GameState.levelComplete = false;
            GameState.gameOver = false;
            GameState.baseX = MainScreen.screenWidth;
            stepCount = 0;
        }
        // Pauses before the layout, matching the non-intro path in the constructor.
        UiHelper.setPaused(true);
        layoutSprites();
    }

    /**
     * Unlocks the following level. For example, at levelId 5134, next = 5135, and
     * 5135 - 5133 = 2, so unlockedLevels 2 becomes 3. It only grows when unlockedLevels
     * equals exactly that value, so replaying an earlier level does not raise it. The demo build
     * stops at 5135.
     */
    public final void unlockNextLevel() {
        if (BloonsMIDlet.demoMode && GameState.levelId == 5135) {
            return;
        }
        if (((GameState.levelId + 1) - 5133) == GameState.unlockedLevels) {
            GameState.unlockedLevels++;
        }
        // Past the last id, unlockedLevels is pinned to 50. levelId itself is not incremented here.
        if (GameState.levelId + 1 > 5182) {
            GameState.levelId = 5182;
            GameState.unlockedLevels = 50;
        }
        // The level select cursor is reset and the banner is moved back off-screen, so the next
        // end screen slides in again.
        canvas.gameBoard.levelSelect.resetCursor();
        GameState.baseX = MainScreen.screenWidth;
        frameIndex = 0;
        lastFrameTime = 0;
    }

    /**
     * Draws one frame. The order matters: background, shake offset, final panel, enemies, sprites,
     * then overlays. Each overlay branch is chosen by GameState flags in priority order:
     * levelComplete, gameOver, showingTitle, introStep, then the default.
     */
    final void render(Graphics g) {
        // The background is drawn first so the rest of the frame covers it.
        GameFlow.drawBackground(g, GameState.backgroundImage);
        // alternate the vertical offset on every other tick
        if (GameState.shaking) {
            // Shake amplitude is shakeLength - shakeCount, and the sign flips with the parity of
            // shakeCount. The translate is not undone here, so everything drawn afterwards is
            // offset as well.
            if (GameState.shakeCount % 2 == 0) {
                g.translate(0, GameState.shakeLength - GameState.shakeCount);
            } else {
                g.translate(0, -1 * (GameState.shakeLength - GameState.shakeCount));
            }
        } else {
            g.translate(0, 0);
        }
        // The final-level panel is drawn before the enemies and sprites, which are drawn over it.
        if (GameState.levelId == 5182 && bonusShown) {
            renderPanel(g);
        }
        // percent == 100 is a perfect result (every breakable tile hit), so enemies and the sprite are
        // hidden then. The tileMap's contents are copied into an array sized from tileMap.size before
        // iterating.
        if (levelInfo != null && levelInfo.percent != 100 && !GameState.introRunning) {
            // A local array is rebuilt every frame, sized to the current tile map, and each entry
            // draws itself.
            Enemy[] enemys = new Enemy[levelInfo.tileMap.size];
            levelInfo.tileMap.copyTo(enemys);
            for (int i = 0; i < enemys.length; i++) {
                enemys[i].render(g);
            }
        }
        // The sprites, the armed icon, all overlays and the HUD require a main sprite.
        if (mainSprite != null) {
            if (levelInfo.percent != 100) {
                mainSprite.paint(g);
            }
            if (GameState.multiBallInPlay && !GameState.awaitingShot && leftSprite != null && rightSprite != null && levelInfo.percent != 100) {
                leftSprite.paint(g);
                rightSprite.paint(g);
            }
            // The width of hudSprites[3] sets the position of both power icons, so the multi-ball
            // and arc icons share one top-right slot.
            int iconW = GameState.hudSprites[3].getTransformedWidth(0);
            long currentTime = System.currentTimeMillis();
            if (GameState.multiBallArmed) {
                // The icon sits 1 px from the top and right edges. With a screen width of 240 and
                // iconW 16, it is drawn at x 223.
                GameState.hudSprites[3].draw(g, MainScreen.screenWidth - (iconW + 1), 1, 0);
            } else if (GameState.arcArmed) {
                GameState.hudSprites[4].draw(g, MainScreen.screenWidth - (iconW + 1), 1, 0);
            }
            if (GameState.multiBallArmed || GameState.arcArmed) {
                // Blinks a red frame around the corner icon. It is on for the first 2*animStepMillis ms
                // and off until 4*animStepMillis ms, and then the cycle restarts from the current time.
                if (currentTime - animStartTime < (GameState.animStepMillis << 1)) {
                    g.setColor(0xff0000);
                    AppCanvas.drawFrame(g, MainScreen.screenWidth - (iconW + 1), iconW - 1, GameState.hudSprites[3].getTransformedHeight(0) - 1);
                } else if (currentTime - animStartTime > (GameState.animStepMillis << 2)) {
                    animStartTime = System.currentTimeMillis();
                }
            }
            if (GameState.inMenu) {
                // An open prompt replaces the slide-in menu with a message box.
                if (quitPromptOpen || scorePromptOpen) {
                    canvas.gameBoard.drawMessageBox(g, 2, 3, 70, 5);
                } else {
                    renderMenu(g);
                }
            } else {
                // The menu font is chosen before any overlay text. The HUD below switches to
                // pageFont.
                canvas.setGlyphs(GameState.menuFont);
                if (finished) {
                    return;
                }
                if (GameState.levelComplete) {
                    // Percent 100 uses the dialog. Its footer and corner marks appear only while
                    // entry 1 is selected.
                    if (levelInfo.percent == 100) {
                        dialog.paint(g);
                        if (canvas.gameBoard.levelSelect != null && !finished) {
                            canvas.gameBoard.levelSelect.paintFooter(g);
                        }
                        if (dialog.index == 1) {
                            GameFlow.drawCorners(g, 3);
                        }
                    } else {
                        // Target x centres frames[1]. With centerX 120 and a banner width of 100,
                        // the target is 70. The full-screen frame and the timer run only once the
                        // banner has arrived.
                        if (GameState.baseX == MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1)) {
                            if (frameIndex == 0 && lastFrameTime == 0) {
                                lastFrameTime = System.currentTimeMillis();
                            } else {
                                if (System.currentTimeMillis() - lastFrameTime > GameState.animStepMillis) {
                                    lastFrameTime = System.currentTimeMillis();
                                    frameIndex++;
                                    if ((frameIndex > 0)) {
                                        frameIndex = 0;
                                    }
                                }
                            }
                            frames[frameIndex].draw(g, 0, 0, 0);
                        }
                        // The banner moves 10 px left per frame and is clamped at the centred x.
                        // From 240 to 70, it arrives on the 17th frame, and only then are the
                        // three text lines drawn.
                        frames[1].draw(g, GameState.baseX, MainScreen.centerY - (frames[1].getTransformedHeight(0) >> 1), 0);
                        GameState.baseX -= 10;
                        if (GameState.baseX <= MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1)) {
                            GameState.baseX = MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1);
                            // The text starts one line above the vertical centre, so the three
                            // lines sit across the middle.
                            int gapY = MainScreen.centerY - canvas.getTextHeight();
                            label = canvas.getString(28);
                            canvas.drawText(g, label, MainScreen.centerX - (canvas.measureText(label) >> 1), gapY, MainScreen.anchorTopLeft);
                            label = canvas.getString(29);
                            gapY += canvas.getTextHeight();
                            canvas.drawText(g, label, MainScreen.centerX - (canvas.measureText(label) >> 1), gapY, MainScreen.anchorTopLeft);

                            canvas.setGlyphs(GameState.textFont);
                            // Shows levelInfo.percent with a percent sign after it.
                            label = canvas.getString(30) + levelInfo.percent + "%";
                            gapY += canvas.getTextHeight();
                            canvas.drawText(g, label, MainScreen.centerX - (canvas.measureText(label) >> 1), gapY, MainScreen.anchorTopLeft);
                        }
                        if (canvas.gameBoard.levelSelect != null && !finished) {
                            canvas.gameBoard.levelSelect.paintFooter(g);
                        }
                        // The corner marks appear only once the banner is centred. The select and
                        // back keys wait for the same position.
                        if (GameState.baseX == MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1)) {
                            GameFlow.drawCorners(g, 3);
                        }
                    }
                } else if (GameState.gameOver) {
                    // The game-over image is centred vertically at baseX. Its two text lines are
                    // right-anchored at the image's horizontal middle, 37 and 52 px below its top.
                    int gapY = MainScreen.centerY - (GameState.hudSprites[7].getTransformedHeight(0) >> 1);
                    GameState.hudSprites[7].draw(g, GameState.baseX, gapY, 0);
                    label = canvas.getString(31);
                    canvas.drawText(g, label, GameState.baseX + (GameState.hudSprites[7].getTransformedWidth(0) >> 1), gapY + 37, MainScreen.anchorTopRight);
                    label = canvas.getString(32);
                    canvas.drawText(g, label, GameState.baseX + (GameState.hudSprites[7].getTransformedWidth(0) >> 1), gapY + 52, MainScreen.anchorTopRight);
                    if (canvas.gameBoard.levelSelect != null && !finished) {
                        canvas.gameBoard.levelSelect.paintFooter(g);
                    }
                } else if (GameState.showingTitle) {
                    // The level label is centred vertically and drawn at baseX, so it slides with
                    // the banner position.
                    int gapY = MainScreen.centerY - (canvas.getTextHeight() >> 1);
                    label = levelInfo.label;
                    if (stepCount != 0 && stepCount < 10) {
                        canvas.drawText(g, label, GameState.baseX, gapY, MainScreen.anchorTopLeft);
                    } else {
                        canvas.drawText(g, label, GameState.baseX, gapY, MainScreen.anchorTopLeft);
                    }
                    if (canvas.gameBoard.levelSelect != null && !finished) {
                        canvas.gameBoard.levelSelect.paintFooter(g);
                    }
                } else if (GameState.introStep != 0) {
                    canvas.gameBoard.drawMessageBox(g, 70, 70, 45, 4);
                } else if (!GameState.introRunning) {
                    if (canvas.gameBoard.levelSelect != null && !finished) {
                        canvas.gameBoard.levelSelect.paintFooter(g);
                    }
                    GameFlow.drawCorners(g, 4);
                }
                // HUD rows: shots used out of the shot limit and the score at the bottom centre,
                // and the level number at the bottom left. It is hidden while the intro runs.
                canvas.setGlyphs(GameState.pageFont);
                if (!GameState.introRunning) {
                    label = canvas.getString(25);
                    canvas.drawText(g, label + GameState.shotsUsed + "/" + levelInfo.shotLimit, MainScreen.centerX - 10, MainScreen.screenHeight - (canvas.getTextHeight() << 1) + 3, MainScreen.anchorTopLeft);
                    label = canvas.getString(24);
                    canvas.drawText(g, label + GameState.score, MainScreen.centerX - 10, MainScreen.screenHeight - canvas.getTextHeight(), MainScreen.anchorTopLeft);
                    label = canvas.getString(28);
                    // Level number is levelId - 5133 + 1, so 5133 shows 1 and 5182 shows 50.
                    canvas.drawText(g, label + ((GameState.levelId - 5133) + 1), 1, MainScreen.screenHeight - (canvas.getTextHeight() << 1) + 3, MainScreen.anchorTopLeft);
                    if (canvas.gameBoard.levelSelect != null && !canvas.gameBoard.levelSelect.hideCount) {
                        // The goal icon is placed after the level label with a gap of two icon
                        // widths plus 4 px. The remaining count follows the icon.
                        int iconX = canvas.measureText(label) + ((canvas.gameBoard.levelSelect.tiles[5].getTransformedWidth(0) << 1) + 4);
                        canvas.gameBoard.levelSelect.tiles[5].draw(g, iconX, MainScreen.screenHeight - canvas.gameBoard.levelSelect.tiles[5].getTransformedHeight(0), 0);
                        int valueX = iconX + canvas.gameBoard.levelSelect.tiles[5].getTransformedWidth(0);
                        // Remaining count is levelInfo.goal minus tilesBroken.
                        label = " = " + (levelInfo.goal - GameState.tilesBroken);
                        canvas.drawText(g, label, valueX, MainScreen.screenHeight - canvas.getTextHeight(), MainScreen.anchorTopLeft);
                    }
                }
                canvas.paintDemoBanner(g);
            }
        }
    }

    /**
     * Final-level panel, drawn only at id 5182 once bonusShown is set. When shotsUsed has reached
     * levelInfo.breakableTiles, scenery is drawn; otherwise ten start columns and rows are built
     * once per GameFlow and stored as sceneryX and sceneryY. The rows lie below the screen at multiples of the
     * bubble height.
     */
    private void renderPanel(Graphics g) {
        // The scenery is drawn once shotsUsed has reached the breakable tile count. Otherwise the
        // scenery start points are set below the screen.
        if (mainSprite != null && GameState.shotsUsed >= levelInfo.breakableTiles) {
            canvas.gameBoard.drawScenery(g);
        } else {
            GameFlow hud = canvas.gameBoard;
            int bubbleH = hud.backgroundSprites[0].getTransformedHeight(0);
            // Twice the bubble width, used to keep the start columns off the right edge.
            int bubbleW = (hud.backgroundSprites[0].getTransformedWidth(0) << 1);
            // The arrays are built on first use and cached in the GameFlow, so later frames hand
            // the same arrays to GameState.
            if (hud.finalSceneryX == null) {
                hud.finalSceneryX = new int[]{MainScreen.centerX + (MainScreen.centerX >> 1), MainScreen.screenWidth - bubbleW, MainScreen.centerX >> 2, MainScreen.centerX - (MainScreen.centerX >> 1), MainScreen.centerX - bubbleW, MainScreen.centerX + (MainScreen.centerX >> 1) - bubbleW, MainScreen.screenWidth - (bubbleW >> 1), (MainScreen.centerX >> 2) - bubbleW, MainScreen.centerX - (MainScreen.centerX >> 1) - bubbleW, MainScreen.centerX - bubbleW};
                hud.finalSceneryY = new int[]{MainScreen.screenHeight + (bubbleH << 1), MainScreen.screenHeight + (bubbleH << 2), MainScreen.screenHeight + (bubbleH << 3), MainScreen.screenHeight + (bubbleH << 4), MainScreen.screenHeight + bubbleH, MainScreen.screenHeight + (bubbleH << 5), MainScreen.screenHeight + (bubbleH >> 1), MainScreen.screenHeight + (bubbleH << 6), MainScreen.screenHeight + (bubbleH << 7), MainScreen.screenHeight + (bubbleH << 8)};
            }
            GameState.sceneryX = hud.finalSceneryX;
            GameState.sceneryY = hud.finalSceneryY;
        }
        if (finished) {
            slideOffset -= 20;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        }
        canvas.setGlyphs(GameState.menuFont);
        int lineH = canvas.getTextHeight();
        int iconH = GameState.hudSprites[6].getTransformedHeight(0);
        // Box height is two icon heights, two text lines and two padded lines. With iconH 20 and
        // lineH 12, that gives 40 + 24 + 28 = 92.
        int boxH = ((iconH << 1) + (lineH << 1) + ((lineH + 2) << 1));
        // An odd height is rounded up to even so that boxH >> 1 centres the box exactly.
        if ((boxH % 2) != 0) {
            boxH++;
        }
        int boxY = MainScreen.centerY - (boxH >> 1);
        // The rounded box, a black outline with a white fill inset by 2 px, is drawn only while
        // finished and moves in with slideOffset.
        if (finished) {
            g.setColor(0);
            g.fillRoundRect(slideOffset + 1, boxY, MainScreen.screenWidth - 2, boxH, 10, 10);
            g.setColor(0xffffff);
            g.fillRoundRect(slideOffset + 1 + 2, boxY + 2, MainScreen.screenWidth - 2 - 4, boxH - 4, 5, 5);
        }
        // The icon is placed one icon height below the box top. The two text lines start at the
        // screen centre.
        GameState.hudSprites[6].draw(g, MainScreen.centerX - (GameState.hudSprites[6].getTransformedWidth(0) >> 1), boxY + iconH, 0);
        label = canvas.getString(51);
        int textX = MainScreen.centerX - (canvas.measureText(label) >> 1);
        int textY = MainScreen.centerY;
        canvas.drawText(g, label, textX, textY, MainScreen.anchorTopLeft);
        canvas.setGlyphs(GameState.textFont);
        label = canvas.getString(52);
        textX = MainScreen.centerX - (canvas.measureText(label) >> 1);
        canvas.drawText(g, label, textX, textY + lineH, MainScreen.anchorTopLeft);
        // The pulsing sprite sits at the top right of the box, half its height above it, once the
        // slide is done.
        if (slideOffset == 0) {
            canvas.gameBoard.drawPulsing(g, MainScreen.screenWidth - GameState.hudSprites[1].getTransformedWidth(0), boxY - (GameState.hudSprites[1].getTransformedHeight(0) >> 1));
        }
        if (finished) {
            canvas.setGlyphs(GameState.textFont);
            lineH = canvas.getTextHeight();
            textY = MainScreen.screenHeight;
            // The bottom prompt (string 56) is drawn only after the box has fully slid in.
            if (slideOffset == 0) {
                canvas.drawText(g, canvas.getString(56), MainScreen.centerX, textY, MainScreen.anchorBottomCenter);
            }
        }
    }

    /**
     * Handles keys. While the menu is open, 1/18 and 6/24 move the selection, 27 confirms and 29
     * goes back. The up and down keys wrap the selection within 39..42, and they only act once the
     * panel has fully slid in, meaning slideProgress has reached two thirds of the screen width.
     * Any panel still sliding in (slideX != 0) swallows confirm and back.
     */
    public final void onKeyEvent(byte keyCode) {
        if (GameState.inMenu) {
            switch (keyCode) {
                case 1:
                case 18:
                    // Navigation is frozen while a prompt is open or the menu box is still
                    // sliding.
                    if (!quitPromptOpen && !scorePromptOpen) {
                        if (slideProgress >= (MainScreen.screenWidth << 1) / 3) {
                            canvas.gameBoard.selection--;
                            if (canvas.gameBoard.selection < 39) {
                                canvas.gameBoard.selection = 42;
                            }
                        }
                    }
                    return;
                case 6:
                case 24:
                    if (!quitPromptOpen && !scorePromptOpen) {
                        if (slideProgress >= (MainScreen.screenWidth << 1) / 3) {
                            canvas.gameBoard.selection++;
                            if (canvas.gameBoard.selection > 42) {
                                canvas.gameBoard.selection = 39;
                            }
                        }
                    }
                    return;
                // Keys 8 and 21 break out of this switch to the selection handling below. Key 27
                // does the same when no prompt is open.
                case 8:
                case 21:
                    break;
                case 27:
                    // Confirming the quit prompt: with a score pending, it opens the
                    // score prompt (message 38); with none, it goes straight back to the
                    // main menu state 7.
                    if (quitPromptOpen) {
                        if (canvas.gameBoard.slideX != 0) {
                            return;
                        }
                        quitPromptOpen = false;
                        // A non-zero score asks the score prompt. A zero score resets both prompts
                        // and returns to menu state 7 with selection 11.
                        if (GameState.score != 0) {
                            scorePromptOpen = true;
                            canvas.gameBoard.startSlideIn();
                            canvas.gameBoard.messageBar.setTextFromKey(38, (MainScreen.screenWidth << 1) / 3, canvas.gameBoard.panelLines);
                            break;
                        }
                        GameState.pendingScore = 0;
                        GameState.score = 0;
                        releaseImages();
                        MainScreen.playSound(0);
                        canvas.screenState = 0;
                        canvas.gameBoard.state = 7;
                        canvas.gameBoard.selection = 11;
                        GameState.inMenu = false;
                        quitPromptOpen = false;
                        scorePromptOpen = false;
                        break;
                    }
                    if (scorePromptOpen) {
                        if (canvas.gameBoard.slideX != 0) {
                            return;
                        }
                        // The score moves into pendingScore. A non-zero amount opens the number
                        // entry (state 9); otherwise it goes to state 10.
                        GameState.pendingScore = GameState.score;
                        GameState.score = 0;
                        canvas.screenState = 0;
                        // Both branches clear the in-game images before the main menu takes over.
                        if (GameState.pendingScore != 0) {
                            canvas.gameBoard.fromGame = true;
                            canvas.setGlyphs(GameState.pageFont);
                            canvas.gameBoard.textEntry.beginSession(GameState.pendingScore);
                            canvas.gameBoard.state = 9;
                            releaseImages();
                        } else {
                            canvas.gameBoard.fromGame = true;
                            canvas.gameBoard.state = 10;
                            releaseImages();
                        }
                        GameState.inMenu = false;
                        scorePromptOpen = false;
                        return;
                    }
                    break;
                case 29:
                    // Back on the quit prompt closes it and returns to the menu. Back on the score
                    // prompt throws away the score and leaves for menu state 7.
                    if (quitPromptOpen) {
                        if (canvas.gameBoard.slideX != 0) {
                            return;
                        }
                        quitPromptOpen = false;
                        scorePromptOpen = false;
                        return;
                    }
                    if (scorePromptOpen) {
                        if (canvas.gameBoard.slideX != 0) {
                            return;
                        }
                        GameState.pendingScore = 0;
                        GameState.score = 0;
                        releaseImages();
                        MainScreen.playSound(0);
                        canvas.screenState = 0;
                        canvas.gameBoard.state = 7;
                        canvas.gameBoard.selection = 11;
                        GameState.inMenu = false;
                        quitPromptOpen = false;
                        scorePromptOpen = false;
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Each guard returns before the selection handling. A prompt must be answered first,
            // and the box must be fully open.
            if (quitPromptOpen || scorePromptOpen) {
                return;
            }
            if (slideProgress < (MainScreen.screenWidth << 1) / 3) {
                return;
            }
            switch (canvas.gameBoard.selection) {
                // Entry 39 closes the menu and resumes play.
                case 39:
                    GameState.inMenu = false;
                    scorePromptOpen = false;
                    quitPromptOpen = false;
                    return;
                case 40:
                    // The assignment toggles soundEnabled and then tests the new value. Turning
                    // sound on plays sound 3, and turning it off stops playback.
                    if (MainScreen.soundEnabled = !MainScreen.soundEnabled) {
                        MainScreen.playSound(3);
                        return;
                    }
                    MainScreen.stopSound();
                    return;
                case 41:
                    // Entry 41 leaves for GameFlow state 11 and fills the message bar with the
                    // text that GameFlow.readText returns for the forced locale.
                    canvas.screenState = 0;
                    canvas.gameBoard.state = 11;
                    canvas.gameBoard.startSlideIn();
                    canvas.gameBoard.messageBar.setText(GameFlow.readText(BloonsMIDlet.forcedLocale), canvas.gameBoard.pageLines);
                    return;
                // Opens the quit confirmation. quitPromptOpen makes the next 27 or 29 answer it.
                case 42:
                    GameState.introStep = 0;
                    quitPromptOpen = true;
                    canvas.gameBoard.startSlideIn();
                    canvas.gameBoard.messageBar.setTextFromKey(53, MainScreen.screenWidth - (canvas.gameBoard.margin << 2), canvas.gameBoard.panelLines);
                    break;
                default:
                    break;
            }
            return;
        }
        // Outside the menu, every remaining key path uses the main sprite.
        if (mainSprite == null) {
            return;
        }
        // key 21 acts like key 8 for the sprite
        byte spriteKey = keyCode;
        if (keyCode == 21) {
            spriteKey = 8;
        }
        // A key counts only when it is held and matches the sprite's current key, and no overlay
        // is up. keyHeld is cleared so one press acts only once.
        if (!GameState.showingTitle && !GameState.gameOver && !GameState.levelComplete && (GameState.keyHeld && spriteKey == mainSprite.currentKey)) {
            GameState.keyHeld = false;
            switch (spriteKey) {
                case 1:
                case 18:
                    // During an intro message, up and down scroll the message bar instead of
                    // moving anything.
                    if (GameState.introStep != 0) {
                        mainSprite.canvas.gameBoard.messageBar.scroll(true);
                    }
                    break;
                case 6:
                case 24:
                    if (GameState.introStep != 0) {
                        mainSprite.canvas.gameBoard.messageBar.scroll(false);
                    }
                    break;
                case 8:
                case 21:
                    // Firing needs the last key to match the pressed key, with selectHeld clear.
                    if (mainSprite.lastKey == spriteKey && !GameState.selectHeld) {
                        mainSprite.fire();
                    }
                    break;
                default:
                    break;
            }
        }
        // On the finished panel only select (8 or 21) leaves. It resets the end flags and reopens
        // the menu with the score prompt open.
        if (finished) {
            if (keyCode == 8 || keyCode == 21) {
                // Saves the text entries, clears the end flags and opens the menu with the score
                // prompt, so the run's score can be kept.
                clearImages();
                canvas.gameBoard.textEntry.saveEntries();
                GameState.levelComplete = false;
                bonusShown = false;
                finished = false;
                GameState.introStep = 0;
                scorePromptOpen = true;
                GameState.inMenu = true;
                canvas.gameBoard.startSlideIn();
                canvas.gameBoard.messageBar.setTextFromKey(38, (MainScreen.screenWidth << 1) / 3, canvas.gameBoard.panelLines);
                return;
            } else {
                return;
            }
        }
        // Only 8, 21, 27 and 29 do anything here. Every other code, listed or not, returns at
        // once.
        switch (keyCode) {
            case 1:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            default:
                return;
            case 8:
            case 21:
            case 27:
                // When a level is complete, select and confirm act only after the banner has
                // reached its centred position.
                if (GameState.levelComplete) {
                    if (levelInfo.percent == 100) {
                        // Perfect dialog: only entry 1 acts on select.
                        if (dialog.index == 1) {
                            dialog.select(2);
                            GameState.baseX = MainScreen.screenWidth;
                            stepCount = 0;
                            canvas.gameBoard.textEntry.saveEntries();
                            return;
                        }
                        return;
                    }
                    if (GameState.baseX <= MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1)) {
                        // In demo mode, completing id 5135 ends play. The score is dropped,
                        // GameFlow moves to state 18, and message 58 is shown when hasDemoUrl is
                        // set, otherwise 59.
                        if (BloonsMIDlet.demoMode && GameState.levelId == 5135) {
                            GameState.pendingScore = 0;
                            GameState.score = 0;
                            releaseImages();
                            canvas.screenState = 0;
                            canvas.gameBoard.state = 18;
                            canvas.gameBoard.startTransition();
                            canvas.gameBoard.startSlideIn();
                            if (BloonsMIDlet.hasDemoUrl) {
                                canvas.gameBoard.messageBar.setTextFromKey(58, MainScreen.screenWidth - (canvas.gameBoard.margin << 2), canvas.gameBoard.panelLines);
                            } else {
                                canvas.gameBoard.messageBar.setTextFromKey(59, MainScreen.screenWidth - (canvas.gameBoard.margin << 2), canvas.gameBoard.panelLines);
                            }
                            GameState.inMenu = false;
                            quitPromptOpen = false;
                            scorePromptOpen = false;
                        } else {
                            // Advance first, so the sprite update and pause apply to the new
                            // level. The banner is then sent back off-screen and the end images
                            // are dropped.
                            advanceLevel();
                            mainSprite.update();
                            UiHelper.setPaused(true);
                            GameState.baseX = MainScreen.screenWidth;
                            stepCount = 0;
                            clearImages();
                        }
                        // Both paths save the text entries before returning.
                        canvas.gameBoard.textEntry.saveEntries();
                        return;
                    }
                    return;
                }
                if (keyCode == 27) {
                    // keyCode is 27 here, so the two checks against 8 are always true. The menu
                    // opens only when no overlay or intro message is up and mainSprite.lastKey is
                    // 0.
                    if (GameState.introStep == 0 && !GameState.gameOver && !GameState.showingTitle && keyCode != 8 && keyCode != 8 && !GameState.introRunning && mainSprite.lastKey == 0) {
                        GameState.inMenu = true;
                        MainScreen.stopSound();
                        slideProgress = 0;
                        canvas.gameBoard.selection = 39;
                        return;
                    }
                    return;
                }
                return;
            case 29:
                // Back key: on the perfect dialog, entry 1 restarts the level. Otherwise it restarts
                // or resets only once the current banner has finished sliding: centred for
                // levelComplete, fully off the left edge for gameOver.
                if (levelInfo.percent == 100) {
                    if (dialog.index == 1) {
                        restart();
                        canvas.gameBoard.textEntry.saveEntries();
                        clearImages();
                        return;
                    }
                    return;
                } else {
                    if (GameState.showingTitle) {
                        return;
                    }
                    if (GameState.levelComplete) {
                        // Restarting from the complete banner also clears the images and resets
                        // the game controller before the level reloads.
                        if (GameState.baseX <= MainScreen.centerX - (frames[1].getTransformedWidth(0) >> 1)) {
                            clearImages();
                            canvas.gameController.resetState();
                            restart();
                            canvas.gameBoard.textEntry.saveEntries();
                            return;
                        }
                        return;
                    }
                    if (GameState.gameOver) {
                        // The game-over restart waits until the image's right edge has reached or
                        // passed x 0.
                        if (GameState.baseX + GameState.hudSprites[7].getTransformedWidth(0) <= 0) {
                            clearImages();
                            canvas.gameController.resetState();
                            restart();
                            canvas.gameBoard.textEntry.saveEntries();
                            return;
                        }
                        return;
                    }
                    // With no overlay up, back only clears the images and resets the controller,
                    // and the level is not reloaded.
                    clearImages();
                    canvas.gameController.resetState();
                    return;
                }
        }
    }

    /**
     * Draws the slide-in side menu. slideProgress grows by 15 per call while more than animStepMillis/2
     * ms have passed since lastFrameTime, and is capped at two thirds of the screen width. The
     * onKeyEvent selection checks wait for that cap.
     */
    private void renderMenu(Graphics g) {
        // Offset from the menu's x to the item text. With a width of 240 and centerX 120, it is 15
        // - 160 = -145. When fully open, x is 400 - 160 = 240, so the items start at x 95, 15 px
        // inside the box's left edge at 80.
        int textX = (MainScreen.centerX >> 3) - ((MainScreen.screenWidth << 1) / 3);
        canvas.setGlyphs(GameState.textFont);
        lineHeight = canvas.getTextHeight() + 4;
        // The step depends on lastFrameTime, which renderMenu itself does not change.
        if (System.currentTimeMillis() - lastFrameTime > (GameState.animStepMillis >> 1)) {
            slideProgress += 15;
        }
        if (slideProgress > (MainScreen.screenWidth << 1) / 3) {
            slideProgress = (MainScreen.screenWidth << 1) / 3;
        }
        int menuRight = MainScreen.screenWidth + ((MainScreen.screenWidth << 1) / 3);
        // The box is six lines tall and starts seven lines above the bottom, leaving a line below
        // it for the hint.
        int y = MainScreen.screenHeight - (lineHeight * 7);
        int boxW = slideProgress;
        int boxH = lineHeight * 6;
        int radius = 8;
        int radiusH = 8;
        g.setColor(0);
        // The box is anchored to the right edge and widens leftward as slideProgress grows. The
        // white inner fill is inset by 4 px horizontally and 2 px vertically.
        AppCanvas.fillRoundRect(g, MainScreen.screenWidth - slideProgress, y, boxW, boxH, radius, radiusH);
        g.setColor(0xffffff);
        AppCanvas.fillRoundRect(g, MainScreen.screenWidth - slideProgress + 4, y + 2, boxW - 8, boxH - 4, radius / 2, radiusH / 2);
        int x = menuRight - slideProgress;
        int textY = y + (lineHeight >> 1);
        String title = canvas.getString(67);
        // When fully open, x minus half of slideProgress equals the box centre: with a width of
        // 240, that is 240 - 80 = 160. The title is centred there.
        canvas.drawText(g, title, x - (slideProgress >> 1) - (canvas.measureText(title) >> 1), textY, MainScreen.anchorTopLeft);
        g.setColor(0);
        AppCanvas.drawLine(g, MainScreen.screenWidth - slideProgress, (textY + canvas.getTextHeight()) + 2, MainScreen.screenWidth, (textY + canvas.getTextHeight()) + 2);
        int startY = textY + lineHeight;
        String itemText;
        int itemIndex = 0;
        // Selection values 39 to 42 double as the string ids of the four items. The selected row
        // gets a tinted bar behind its text.
        for (int i = 39; i <= 42; i++) {
            if (canvas.gameBoard.selection == i) {
                g.setColor(0xfbddda);
                g.fillRect(MainScreen.screenWidth - slideProgress + 4, startY + (lineHeight * itemIndex), boxW - 8, lineHeight);
                itemText = canvas.getString(i);
                // The sound entry gets suffix string 61 when sound is on and 63 when it is off.
                if (canvas.gameBoard.selection == 40) {
                    if (MainScreen.soundEnabled) {
                        itemText += canvas.getString(61);
                    } else {
                        itemText += canvas.getString(63);
                    }
                }
                canvas.drawText(g, itemText, x + textX, startY + (lineHeight * itemIndex + ((lineHeight >> 1) - (canvas.getTextHeight() >> 1))), MainScreen.anchorTopLeft);
            } else {
                itemText = canvas.getString(i);
                if (i == 40) {
                    if (MainScreen.soundEnabled) {
                        itemText += canvas.getString(61);
                    } else {
                        itemText += canvas.getString(63);
                    }
                }
                canvas.drawText(g, itemText, x + textX, startY + (lineHeight * itemIndex + ((lineHeight >> 1) - (canvas.getTextHeight() >> 1))), MainScreen.anchorTopLeft);
                // Once fully open, hint string 4 is drawn at the bottom right. Every unselected
                // row draws it at the same spot.
                if (slideProgress >= (MainScreen.screenWidth << 1) / 3) {
                    itemText = canvas.getString(4);
                    canvas.drawText(g, itemText, MainScreen.screenWidth - 2, MainScreen.screenHeight, MainScreen.anchorBottomRight);
                }
            }
            itemIndex++;
        }
    }

    /**
     * Also nulls the five shared GameState sprite sets and the map types, so the next loadImages
     * reads them again. clearImages keeps those shared sets.
     */
    public final void releaseImages() {
        GameState.tileSprites = null;
        GameState.arrowSprites = null;
        GameState.ballSprites = null;
        GameState.popSprites = null;
        GameState.trailSprites = null;
        GameState.mapTypes = null;
        frames = null;
        tiles = null;
        tileSheet = null;
        dialog = null;
    }

    /**
     * Loaded only when missing. clearImages or releaseImages forces a reload.
     */
    public final void loadFrames() {
        if (frames == null) {
            frames = ResourceLoader.loadSprites(5125);
        }
    }

    /**
     * Loads the tiles, their sheet and the dialog only when tiles is null, so clearImages forces a
     * full reload. The dialog reuses its existing cursor but always takes the new sheet.
     */
    public final void loadTiles() {
        if (tiles == null) {
            tiles = ResourceLoader.loadSprites(5124);
            tileSheet = ResourceLoader.loadData(5120);
            tileSheet.setSprites(tiles);
            if (dialog == null) {
                dialog = new Cursor();
            }
            dialog.sheet = tileSheet;
            resetState();
        }
    }

    /**
     * Drops only this screen's end-of-level images and dialog. loadFrames and loadTiles must run
     * again before the next end screen needs them.
     */
    public final void clearImages() {
        frames = null;
        tiles = null;
        tileSheet = null;
        dialog = null;
    }
}
