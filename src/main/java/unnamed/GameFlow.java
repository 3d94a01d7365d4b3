/*
 * Runs the screens outside gameplay as a state machine keyed by the integer state: staged loading
 * behind a progress bar, splash logos, an intro animation, language choice, a sound prompt, the
 * main menu with its sliding rows, level select, name entry and score table, text pages, link
 * panels and an exit logo. tick() makes the time-based changes, render(g) paints the current state
 * and handleInput() turns keys into state changes, and each switches on state. In state 0 render
 * itself drives loadNextStep, one step per frame, and tick leaves that state only when loading is
 * done. Fonts, sprites, cloud and scenery positions live in GameState statics that the drawing
 * helpers move in place. timer is shared by several states and by drawPulsing, so each state that
 * times something resets it on entry.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow {
	public MainScreen display;

	/**
	 * Screen code read by tick, render, handleInput and handleLeftSoftKey: 0 loading, 1 and 3
	 * splash images, 2 intro animation, 4 language list, 5 sound prompt, 6 post-prompt animation,
	 * 7 main menu, 8 level select, 9 name entry, 10 score table, 11 locale text page, 12
	 * more-games link, 14 about page, 16 exit prompt, 18 demo-link panel, 19 exit logo.
	 */
	public int state = 0;
	/**
	 * In state 4 this is an index into BloonsMIDlet.languages; in state 7 it is the menu row, kept
	 * in 11..15, or 11..16 when a more-games URL exists.
	 */
	public int selection = 0;
	/**
	 * Width in pixels of the red loading bar; steps set it from 10 to 80, and render then adds 2
	 * per frame until tick sees it pass screenWidth - 65.
	 */
	private int progress = 0;
	/**
	 * 0 until render's first loading frame sets it to 1; loadNextStep handles steps 1 to 9 and
	 * increments it, so tick waits for a value above 9.
	 */
	private int loadStep = 0;
	public long timer = 0;
	private boolean blink = false;
	/**
	 * When set, name entry shows a different left label and leaving the score table returns to
	 * menu row 11 instead of row 13.
	 */
	public boolean fromGame = false;

	public int menuX = 3;
	/**
	 * Top of the language list; each row is drawn one text height further down, starting one row
	 * below this.
	 */
	public int rowY = MainScreen.centerY >> 1;
	public int rowGap = 5;
	public int pageLines = 0;
	/**
	 * Number of text lines given to messageBar for the sliding panels.
	 */
	public int panelLines = 3;

	private SpriteFrame logoSprites[];
	private SpriteFrame introSprites[];
	public SpriteFrame backgroundSprites[];
	private SpriteSheet introSheet;
	private SpriteSheet transitionFrames;
	private Cursor transition;
	private String languageNames[];
	private String selectLabels[];

	public ScrollList slideMenu;
	public BlinkingIcon levelSelect;
	public HighScoreScreen textEntry;

	public ScrollingText messageBar;

	/**
	 * Inset in pixels between the black and white panel rectangles, and the base of the link text
	 * width (four times this is taken off the screen width).
	 */
	public int margin = 4;
	/**
	 * Digits typed on the about screen (state 14), compared with the two seven-entry codes once
	 * all seven are in.
	 */
	private short[] inputBuffer = new short[7];
	private short inputCount = 0;
	/**
	 * Compared entry by entry with inputBuffer; the last value, 35, is Canvas.KEY_POUND, which
	 * handleInput stores unchanged. The two codes differ only in their first entry.
	 */
	private short[] cheatCodeOn = { 1, 4, 7, 4, 7, 6, 35 };
	private short[] cheatCodeOff = { 3, 4, 7, 4, 7, 6, 35 };
	/**
	 * Time of the last accepted digit; 0 means no digit is pending. tick clears the buffer after
	 * 1000 ms without input.
	 */
	private long inputTime = 0;
	private boolean cheatShowing = false;
	private String cheatMessage = "";

	/**
	 * In state 18, whether the panel is showing the demo URL instead of its normal text; it
	 * changes which soft-key labels drawBottomBar draws.
	 */
	private boolean urlShown = false;

	public int[] finalSceneryX = null;
	public int[] finalSceneryY = null;
	/**
	 * Direction of the bobbing label in state 6; together with labelOffset it moves the label up
	 * and down by about half a text height.
	 */
	private boolean labelRising = false;

	private int labelY = 0;
	private int labelOffset = 0;
	public int slideX = 0;

	public GameFlow(MainScreen display) {
		progress = 0;
		this.display = display;
		this.state = 0;
		finalSceneryX = null;
		finalSceneryY = null;
		labelRising = false;
		labelY = 0;
		labelOffset = 0;
		slideX = 0;
	}

	/**
	 * Loads resources in nine steps, one per call, so the loading bar in render() can repaint
	 * between them. loadStep selects the step; after step 9 calls do nothing but count.
	 */
	public final void loadNextStep() {
		// Each call first resets the bar to 10, so a step that sets no value (such as step 1)
		// shows 10.
		progress = 10;
		switch (loadStep) {
		case 1:
			// The null checks let a step run again, or find a resource already loaded by an
			// earlier pass, without loading it twice.
			if (GameState.pageFont == null) {
				GameState.pageFont = ResourceLoader.loadSprites(4096);
			}
			if (GameState.textFont == null) {
				GameState.textFont = ResourceLoader.loadSprites(2053);
			}
			ResourceLoader.release();
			display.clearBackground = false;
			break;
		case 2:
			// When display.screenState is 1 the background and scenery are built here;
			// loadResources' null check then turns the call in step 5 into a release only.
			if (display.screenState == 1) {
				loadResources();
			}
			if (GameState.textFont == null) {
				GameState.textFont = ResourceLoader.loadSprites(2053);
			}
			progress = 30;
			ResourceLoader.release();
			break;
		case 3:
			// Built in the same order as BloonsMIDlet.languages so render can index both by the
			// same row; a locale outside the five listed leaves its entry null.
			if (languageNames == null) {
				languageNames = new String[BloonsMIDlet.languages.size()];
				for (int i = 0; i < languageNames.length; i++) {
					String currentLocale = ((String) BloonsMIDlet.languages
							.elementAt(i));
					if (currentLocale.equals("en-GB")) {
						languageNames[i] = "ENGLISH";
					} else if (currentLocale.equals("fr-FR")) {
						languageNames[i] = "FRANÇAIS";
					} else if (currentLocale.equals("it-IT")) {
						languageNames[i] = "ITALIANO";
					} else if (currentLocale.equals("de-DE")) {
						languageNames[i] = "DEUTSCH";
					} else if (currentLocale.equals("es-ES")) {
						languageNames[i] = "ESPAÑOL";
					}
				}
			}
			// Uses languageNames.length as the bound, which equals the language count whenever
			// both arrays were built in this same pass.
			if (selectLabels == null) {
				selectLabels = new String[BloonsMIDlet.languages.size()];
				for (int i = 0; i < languageNames.length; i++) {
					String currentLocale = ((String) BloonsMIDlet.languages
							.elementAt(i));
					if (currentLocale.equals("en-GB")) {
						selectLabels[i] = "Select";
					} else if (currentLocale.equals("fr-FR")) {
						selectLabels[i] = "Selectionnez";
					} else if (currentLocale.equals("it-IT")) {
						selectLabels[i] = "Selezionare";
					} else if (currentLocale.equals("de-DE")) {
						selectLabels[i] = "AUSWÄHLEN";
					} else if (currentLocale.equals("es-ES")) {
						selectLabels[i] = "Seleccionar";
					}
				}
			}
			progress = 40;
			display.loadSounds();
			ResourceLoader.release();
			break;
		case 4:
			display.setGlyphs(GameState.pageFont);
			if (logoSprites == null) {
				logoSprites = ResourceLoader.loadSprites(7168);
			}
			progress = 50;
			ResourceLoader.release();
			break;
		case 5:
			display.setGlyphs(GameState.textFont);
			loadResources();
			progress = 55;
			ResourceLoader.release();
			break;
		case 6:
			// The Cursor must exist before step 7, which stores the intro sheet in
			// transition.sheet.
			if (transition == null) {
				transition = new Cursor();
			}
			GameState.pendingScore = 0;
			progress = 60;
			ResourceLoader.release();
			break;
		case 7:
			if (introSprites == null) {
				// The sprites are attached to the sheet before the sheet is handed to the cursor,
				// so the intro animation can be painted in state 2.
				introSprites = ResourceLoader.loadSprites(1025);
				introSheet = ResourceLoader.loadData(1024);
				introSheet.setSprites(introSprites);
				transition.sheet = introSheet;
			}
			progress = 65;
			ResourceLoader.release();
			break;
		case 8:
			if (textEntry == null) {
				textEntry = new HighScoreScreen(display);
			}
			progress = 70;
			ResourceLoader.release();
			break;
		case 9:
			if (GameState.hudSprites == null) {
				GameState.hudSprites = ResourceLoader.loadSprites(2054);
			}
			// Loaded on every pass, unlike the resources around it, which are guarded by null
			// checks.
			GameState.softKeyIcons = ResourceLoader.loadSprites(7169);
			// Puts the intro animation back on its first frame before the splash screens hand over
			// to state 2.
			resetTransition();
			if (messageBar == null) {
				messageBar = new ScrollingText(display);
			}
			if (GameState.mapTypes == null) {
				GameState.mapTypes = ResourceLoader.loadSprites(8192);
			}
			ResourceLoader.release();
			// Once the bar reaches 80, render grows it by 2 px per frame until tick's width test
			// passes.
			progress = 80;
			// pageLines is the number of visible lines of the help and about pages opened from the
			// menu.
			pageLines = 10;
			break;
		default:
			break;
		}
		loadStep++;
	}

	/**
	 * Builds the background image strip and the position tables once; the cloudSprites null check
	 * makes later calls only release unused resources.
	 */
	private void loadResources() {
		// cloudSprites doubles as the built-once flag for the whole background: clouds, gradient
		// strip and scenery tables are created together.
		if (GameState.cloudSprites == null) {
			GameState.cloudSprites = ResourceLoader.loadSprites(2052);
			// Six clouds in three columns, repeated; with centerX 120 the x values are 0, 120, 60,
			// 0, 120, 60, and animateBackground moves them right from there.
			GameState.cloudX = new int[] { 0, MainScreen.centerX,
					MainScreen.centerX >> 1, 0, MainScreen.centerX,
					MainScreen.centerX >> 1 };
			GameState.cloudY = new int[] { 0, MainScreen.centerY >> 1,
					(MainScreen.screenHeight - MainScreen.centerY) >> 1,
					MainScreen.centerY, 0,
					(MainScreen.screenHeight + MainScreen.centerY) >> 1 };
			// The strip is a quarter of the screen wide and full height; drawBackground draws it
			// four times side by side to cover the screen.
			Image tiledBackground = Image.createImage(
					MainScreen.screenWidth >> 2, MainScreen.screenHeight);
			GameState.backgroundImage = tiledBackground;
			AppCanvas.drawGradient(tiledBackground.getGraphics(),
					MainScreen.screenWidth >> 2, MainScreen.screenHeight);
			backgroundSprites = ResourceLoader.loadSprites(2050);
			// width is twice the first scenery sprite's width and is used to space the x table;
			// height spaces the starting y values.
			int height = backgroundSprites[0].getTransformedHeight(0);
			int width = backgroundSprites[0].getTransformedWidth(0) << 1;
			// Ten x positions; drawScenery draws sprite i at index i and a second copy at index i
			// + 4.
			GameState.sceneryX = new int[] {
					MainScreen.centerX + (MainScreen.centerX >> 1),
					MainScreen.screenWidth - width, MainScreen.centerX >> 2,
					MainScreen.centerX - (MainScreen.centerX >> 1),
					MainScreen.centerX - width,
					MainScreen.centerX + (MainScreen.centerX >> 1) - width,
					MainScreen.screenWidth - (width >> 1),
					(MainScreen.centerX >> 2) - width,
					MainScreen.centerX - (MainScreen.centerX >> 1) - width,
					MainScreen.centerX - width };
			// Every item starts below the screen by a different multiple of the sprite height, so
			// items rise into view at different times; with height 10 and screenHeight 320 the
			// first values are 340, 360, 400 and 480.
			GameState.sceneryY = new int[] { MainScreen.screenHeight + (height << 1),
					MainScreen.screenHeight + (height << 2),
					MainScreen.screenHeight + (height << 3),
					MainScreen.screenHeight + (height << 4),
					MainScreen.screenHeight + height,
					MainScreen.screenHeight + (height << 5),
					MainScreen.screenHeight + (height >> 1),
					MainScreen.screenHeight + (height << 6),
					MainScreen.screenHeight + (height << 7),
					MainScreen.screenHeight + (height << 8) };
		}
		ResourceLoader.release();
	}

	/**
	 * Paints state 18: background, rising scenery and the looping transition, then a rounded panel
	 * near the bottom with messageBar's text and, once the panel is in place, the soft-key labels.
	 */
	private void drawBottomBar(Graphics g) {
		drawBackground(g, GameState.backgroundImage);
		drawScenery(g);
		// slideX slides the panel in from the right 20 px per frame after startSlideIn() sets it to
		// screen width; soft-key labels appear only once it reaches 0.
		slideX -= 20;
		if (slideX < 0) {
			slideX = 0;
		}
		transition.paint(g);

		display.setGlyphs(GameState.textFont);
		int lineHeight = display.getTextHeight();
		int topBuffer = lineHeight + 2;
		// Two padded lines plus three text lines, rounded up to even so the half used for boxTop
		// is exact; with lineHeight 12 this gives 14 * 2 + 36 = 64.
		int backHeight = topBuffer * 2 + lineHeight * 3;
		if (backHeight % 2 != 0) {
			backHeight++;
		}
		// The panel sits just above a strip of lineHeight + 4 pixels left for the soft-key labels.
		int top = MainScreen.screenHeight - (lineHeight + 4 + backHeight);
		g.setColor(0);
		g.fillRoundRect(slideX + 1, top, MainScreen.screenWidth - 2,
				backHeight, 10, 10);
		g.setColor(0xffffff);
		// The white inner panel is inset 2 px from the black one and narrowed by margin, leaving a
		// black border.
		g.fillRoundRect(slideX + 2 + 1, top + 2, MainScreen.screenWidth - 2
				- margin, backHeight - margin, 5, 5);

		// The text is centered on the screen and shifted by slideX so it moves in with the panel.
		int boxLeft = slideX + (MainScreen.centerX - (messageBar.textLayout.getWidth() >> 1));
		int boxTop = MainScreen.screenHeight - (topBuffer + (backHeight >> 1));
		messageBar.paintClipped(g, boxLeft, boxTop, MainScreen.screenWidth,
				lineHeight * 3, 5);
		// paintClipped narrows the clip, so the full-screen clip is restored before the labels are
		// drawn.
		g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);

		display.setGlyphs(GameState.textFont);
		int h = display.getTextHeight();
		int y = MainScreen.screenHeight - (h + 4);
		if (slideX == 0) {
			if (BloonsMIDlet.hasDemoUrl) {
				// With the URL shown only its two labels are drawn; the return skips the generic
				// right label below.
				if (urlShown) {
					display.drawText(g,
							display.getString(3), 2,
							(y + h + 2), MainScreen.anchorBottomLeft);
					display.drawText(g,
							display.getString(2),
							MainScreen.screenWidth - 2, (y + h + 2),
							MainScreen.anchorBottomRight);
					return;
				}
				display.drawText(g,
						display.getString(60), 2,
						(y + h + 2), MainScreen.anchorBottomLeft);
			}
			display.drawText(g,
					display.getString(5), MainScreen.screenWidth - 2,
					(y + h + 2), MainScreen.anchorBottomRight);
		}
	}

	private void resetTransition() {
		if (transition != null) {
			transition.select(0);
		}
	}

	public final void handleInput() {
		// map the pressed key to an action code; number keys become '0'..'9'
		int key = 0;
		// The second chain below overrides this one; pressed key 27 becomes action 29, which goes
		// to handleLeftSoftKey, and pressed key 29 becomes action 27, which reaches the select
		// handling.
		if (this.display.isKeyPressed((byte) 2)) {
			key = 2;
		} else if (this.display.isKeyPressed((byte) 5)) {
			key = 5;
		} else if (this.display.isKeyPressed((byte) 6)) {
			key = 6;
		} else if (this.display.isKeyPressed((byte) 1)) {
			key = 1;
		} else if (this.display.isKeyPressed((byte) 8)) {
			key = 8;
		} else if (this.display.isKeyPressed((byte) 16)) {
			key = Canvas.KEY_NUM0;
		} else if (this.display.isKeyPressed((byte) 17)) {
			key = Canvas.KEY_NUM1;
		} else if (this.display.isKeyPressed((byte) 18)) {
			key = Canvas.KEY_NUM2;
		} else if (this.display.isKeyPressed((byte) 19)) {
			key = Canvas.KEY_NUM3;
		} else if (this.display.isKeyPressed((byte) 20)) {
			key = Canvas.KEY_NUM4;
		} else if (this.display.isKeyPressed((byte) 21)) {
			key = Canvas.KEY_NUM5;
		} else if (this.display.isKeyPressed((byte) 22)) {
			key = Canvas.KEY_NUM6;
		} else if (this.display.isKeyPressed((byte) 23)) {
			key = Canvas.KEY_NUM7;
		} else if (this.display.isKeyPressed((byte) 24)) {
			key = Canvas.KEY_NUM8;
		} else if (this.display.isKeyPressed((byte) 25)) {
			key = Canvas.KEY_NUM9;
		}
		if (this.display.isKeyPressed((byte) 27)) {
			key = 29;
		} else if (this.display.isKeyPressed((byte) 29)) {
			key = 27;
		} else if (this.display.isKeyPressed((byte) 10)) {
			key = Canvas.KEY_STAR;
		} else if (this.display.isKeyPressed((byte) 3)) {
			key = Canvas.KEY_POUND;
		}
		// cheat code entry on this screen toggles the cheat mode
		if (state == 14) {
			// Only KEY_NUM5 or action 8 closes the message; the same key then falls through to the
			// normal handling below.
			if ((key == Canvas.KEY_NUM5 || key == 8) && cheatShowing) {
				cheatShowing = false;
			}
			// 100 is the "no usable key" marker: digits map to 0..9 and '#' (KEY_POUND) is kept as-is,
			// matching the last entry of both seven-entry codes.
			short digit = 100;
			if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
				digit = (short) (key - Canvas.KEY_NUM0);
			} else if (key == Canvas.KEY_POUND) {
				digit = (short) key;
			}
			// A digit counts only if it comes within 1000 ms of the previous one, or is the first,
			// and the buffer is not full. Once seven are in, nothing more is taken until tick
			// clears the buffer after a second of idleness.
			if (digit != 100
					&& (System.currentTimeMillis() - inputTime <= 1000L || inputTime == 0L)
					&& inputCount < inputBuffer.length) {
				inputBuffer[inputCount] = digit;
				inputTime = System.currentTimeMillis();
				inputCount++;
				// A full buffer is compared with the on code first; a match returns at once, so
				// the off code is checked in the same press only if cheats were already on or the
				// on code failed.
				if (inputCount == inputBuffer.length) {
					if (!GameState.cheatsEnabled) {
						int matched;
						for (matched = 0; matched < inputBuffer.length
								&& inputBuffer[matched] == cheatCodeOn[matched]; matched++) {
						}
						// matched reaches seven only if every entry equals the code; the loop
						// stops at the first difference.
						if (matched == inputBuffer.length) {
							GameState.cheatsEnabled = true;
							cheatShowing = true;
							cheatMessage = this.display.getString(66);
							return;
						}
					}
					if (GameState.cheatsEnabled) {
						int matched;
						for (matched = 0; matched < inputBuffer.length
								&& inputBuffer[matched] == cheatCodeOff[matched]; matched++) {
						}
						if (matched == inputBuffer.length) {
							GameState.cheatsEnabled = false;
							cheatShowing = true;
							cheatMessage = this.display.getString(62);
							return;
						}
					}
				}
			}
		}
		// While the cheat message is up, every other key is swallowed; only KEY_NUM5 or 8 in state 14
		// (handled above) dismisses it.
		if (cheatShowing) {
			return;
		}
		// Name entry takes all keys itself, except action 29, which drops the pending score and
		// returns to the top menu row.
		if (state == 9) {
			if (key == 29) {
				GameState.pendingScore = 0;
				GameState.score = 0;
				state = 7;
				selection = 11;
				textEntry.buttonSprites = null;
				MainScreen.playSound(0);
				fromGame = false;
				return;
			}
			// Gives the entry screen the frame time before it reads the key.
			textEntry.process(display.getFrameTime());
			textEntry.handleKey();
			return;
		}
		// Up and down keys move the selection, left and right matter only in level select, and
		// action 8 or KEY_NUM5 goes on to the select handling except in states 5, 12, 16 and 18,
		// where only action 27 confirms.
		switch (key) {
		case 1:
		case Canvas.KEY_NUM2:
			moveSelection(true);
			return;
		case 2:
		case Canvas.KEY_NUM4:
			if (state == 8) {
				levelSelect.handleKey(2);
			}
			return;
		case 5:
		case Canvas.KEY_NUM6:
			if (state == 8) {
				levelSelect.handleKey(5);
			}
			return;
		case 6:
		case Canvas.KEY_NUM8:
			moveSelection(false);
			return;
		case 8:
		case Canvas.KEY_NUM5:
			if (state != 5 && state != 16 && state != 12 && state != 18) {
				break;
			}
			return;
		case 27:
			break;
		case 29:
			handleLeftSoftKey();
			return;
		default:
			return;
		}
		// In state 6 action 27 does nothing; every other case that reaches here runs the select
		// action for the current state.
		if (state != 6 || key != 27) {
			switch (state) {
			case 4: {
				// getLanguageCode also reads that locale's more-games URL property; the returned
				// code picks the string table and the forced locale.
				int code = getLanguageCode(selection);
				display.loadStringTable(code);
				switch (code) {
				case 9216:
					BloonsMIDlet.forcedLocale = "en-GB";
					break;
				case 9217:
					BloonsMIDlet.forcedLocale = "fr-FR";
					break;
				case 9218:
					BloonsMIDlet.forcedLocale = "it-IT";
					break;
				case 9219:
					BloonsMIDlet.forcedLocale = "de-DE";
					break;
				case 9220:
					BloonsMIDlet.forcedLocale = "es-ES";
					break;
				default:
					break;
				}
				ResourceLoader.release();
				state = 5;
				startSlideIn();
				// The sound prompt's text is wrapped to two thirds of the screen width, e.g. 160
				// px on a 240 px screen.
				messageBar.setTextFromKey(1, (MainScreen.screenWidth << 1) / 3,
						panelLines);
				return;
			}
			case 5:
				// Select is ignored until the panel has slid fully in, i.e. slideX is back to 0.
				if (slideX == 0) {
					MainScreen.soundEnabled = true;
					MainScreen.playSound(0);
					state = 6;
					GameState.transitionSprites = ResourceLoader.loadSprites(2055);
					transitionFrames = ResourceLoader.loadData(2048);
					transition = null;
					transitionFrames.setSprites(GameState.transitionSprites);
					// The new cursor plays the post-prompt animation that advanceTransition loops
					// in state 6.
					transition = new Cursor(transitionFrames);
					timer = System.currentTimeMillis();
					ResourceLoader.release();
					resetTransition();
					return;
				}
				break;
			case 6:
				// The menu list is created on the first entry to state 7 and kept after that.
				if (slideMenu == null) {
					slideMenu = new ScrollList(display);
				}
				state = 7;
				selection = 11;
				// The transition is freed here; render and tick in state 7 do not use it.
				unloadTransition();
				return;
			case 7:
				switch (selection) {
				case 11:
					display.setGlyphs(GameState.pageFont);
					// The first visit creates the level select screen; later visits only move its
					// cursor back.
					if (levelSelect == null) {
						levelSelect = new BlinkingIcon(display);
					} else {
						levelSelect.resetCursor();
					}
					state = 8;
					MainScreen.stopSound();
					levelSelect.hideCount = false;
					levelSelect.cursorOnBox = false;
					return;
				case 12:
					// The assignment flips the flag and the test reads the new value: music starts
					// when sound is turned on and stops when it is turned off.
					if (MainScreen.soundEnabled = !MainScreen.soundEnabled) {
						MainScreen.playSound(0);
						return;
					}
					MainScreen.stopSound();
					return;
				case 13:
					// A score waiting for a name goes to name entry (state 9); otherwise the score
					// table (state 10) is shown directly.
					if (GameState.pendingScore != 0) {
						display.setGlyphs(GameState.pageFont);
						textEntry.beginSession(GameState.pendingScore);
						state = 9;
					} else {
						textEntry.ensureButtons();
						state = 10;
					}
					MainScreen.stopSound();
					return;
				case 14:
					state = 11;
					MainScreen.stopSound();
					startSlideIn();
					// The locale string names the resource, e.g. "en-GB" reads "/en-GB.txt".
					messageBar.setText(readText(BloonsMIDlet.forcedLocale), pageLines);
					return;
				case 15: {
					state = 14;
					MainScreen.stopSound();
					startSlideIn();
					// Joins the game name, version and vendor with localized strings 35 to 37
					// between them.
					String about = String.valueOf(BloonsMIDlet.gameName) + " "
							+ display.getString(35) + BloonsMIDlet.gameVersion
							+ display.getString(36) + BloonsMIDlet.gameVendor
							+ display.getString(37);
					messageBar.setText(about, pageLines);
					return;
				}
				case 16: {
					state = 12;
					MainScreen.stopSound();
					startSlideIn();
					String text = String.valueOf(display.getString(68))
							+ BloonsMIDlet.moreGamesUrl;
					messageBar.setTextWithWidth(text, MainScreen.screenWidth - (margin << 2),
							panelLines);
					break;
				}
				default:
					break;
				}
				return;
			case 8:
				MainScreen.stopSound();
				levelSelect.handleKey(8);
				// After the level select has handled the key, the typed cheat digits are zeroed
				// and any cheat message is closed.
				for (int i = 0; i < inputBuffer.length; i++) {
					inputBuffer[i] = 0;
				}
				cheatShowing = false;
				return;
			case 12:
				if (slideX == 0 && BloonsMIDlet.hasMoreGamesUrl) {
					// The link is opened on a new thread so the key handler returns at once.
					new Thread(new HelpLauncher(this)).start();
					return;
				}
				break;
			case 16:
				if (slideX == 0) {
					// State 19 shows the exit logo; tick calls exitGame after half of logoMillis.
					state = 19;
					timer = System.currentTimeMillis();
					if (logoSprites == null) {
						logoSprites = ResourceLoader.loadSprites(7168);
					}
					return;
				}
				break;
			case 18:
				if (slideX == 0 && BloonsMIDlet.hasDemoUrl) {
					// First press shows the demo URL; second press hides it and launches the
					// demo link thread.
					if (!urlShown) {
						urlShown = true;
						state = 18;
						MainScreen.stopSound();
						startSlideIn();
						String text = String.valueOf(display.getString(68))
								+ BloonsMIDlet.demoModeUrl;
						messageBar.setTextWithWidth(text, MainScreen.screenWidth - (margin << 2),
								panelLines);
						return;
					}
					urlShown = false;
					if (BloonsMIDlet.hasDemoUrl) {
						new Thread(new ReloadTask(this)).start();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears the digits and the timestamp, so the next digit starts a fresh code.
	 */
	private void resetInput() {
		inputTime = 0;
		inputCount = 0;
		for (int i = 0; i < inputBuffer.length; i++) {
			inputBuffer[i] = 0;
		}
	}

	public final void tick() {
		switch (state) {
		case 0:
			// Loading must be done and the bar must have grown past screenWidth - 65; on a 240 px
			// screen that is beyond 175 px, about 48 frames after it reaches 80.
			if (progress > (MainScreen.screenWidth) - 65 && loadStep > 9) {
				state = 1;
				timer = System.currentTimeMillis();
				System.out.println(timer);
			}
			break;
		case 1:
			// logoMillis and splashMillis are the millisecond durations of the two splash
			// screens.
			if ((System.currentTimeMillis() - timer) > GameState.logoMillis) {
				state = 3;
				timer = System.currentTimeMillis();
			}
			break;
		case 2:
			animateBackground();
			advanceTransition(state);
			break;
		case 3:
			if ((System.currentTimeMillis() - timer) > GameState.splashMillis) {
				state = 2;
				timer = System.currentTimeMillis();
			}
			break;
		case 8: {
			BlinkingIcon icon = levelSelect;
			long now = System.currentTimeMillis();
			// Toggles the level select icon once every blinkInterval milliseconds.
			if (now - icon.lastToggle > icon.blinkInterval) {
				icon.blinkOn = !icon.blinkOn;
				icon.lastToggle = now;
			}
			animateBackground();
			break;
		}
		case 4:
		case 5:
		case 10:
		case 11:
		case 12:
		case 16:
			animateBackground();
			break;
		case 6:
		case 18:
			animateBackground();
			advanceTransition(state);
			break;
		case 7:
			animateBackground();
			// expanding and collapsing are the two legs of the slide started by moveSelection.
			if (slideMenu.expanding) {
				slideMenu.filledCells += 8;
				// The slide animation moves 8 pixels a tick out to cellCount, then back to 0;
				// only on the return leg does the selection step, wrapping within 11..15, or
				// 11..16 when a more-games URL exists.
				if (slideMenu.filledCells > slideMenu.cellCount) {
					slideMenu.filledCells = slideMenu.cellCount;
					slideMenu.expanding = false;
				}
			} else if (slideMenu.collapsing) {
				slideMenu.filledCells -= 8;
				if (slideMenu.filledCells < 0) {
					slideMenu.filledCells = 0;
					slideMenu.expanding = true;
					slideMenu.collapsing = false;
					if (slideMenu.movingUp) {
						// movingUp is set by moveSelection before toggle().
						slideMenu.screen.gameBoard.selection--;
						if (BloonsMIDlet.hasMoreGamesUrl) {
							if (slideMenu.screen.gameBoard.selection < 11) {
								slideMenu.screen.gameBoard.selection = 16;
							}
						} else {
							if (slideMenu.screen.gameBoard.selection < 11) {
								slideMenu.screen.gameBoard.selection = 15;
							}
						}
					} else {
						slideMenu.screen.gameBoard.selection++;
						if (BloonsMIDlet.hasMoreGamesUrl) {
							if (slideMenu.screen.gameBoard.selection > 16) {
								slideMenu.screen.gameBoard.selection = 11;
							}
						} else {
							if (slideMenu.screen.gameBoard.selection > 15) {
								slideMenu.screen.gameBoard.selection = 11;
							}
						}
					}
				}
			}
			break;
		case 9: {
			animateBackground();
			HighScoreScreen entry = textEntry;
			if (entry.done) {
				entry.playerName = entry.getBuffer();
				// A name longer than the limit puts the cursor at its end; a cursor past the end
				// of a shorter name goes back to 0 and entry restarts with that name.
				if (entry.playerName.length() > GameState.maxNameLength) {
					entry.cursorPos = entry.playerName.length();
				} else if (entry.cursorPos > entry.playerName.length()) {
					entry.cursorPos = 0;
					entry.start(entry.playerName);
				}
				// Once the entry screen is no longer active the committed text is taken as the
				// final name.
				if (!entry.isActive()) {
					entry.playerName = entry.getCommittedText();
					System.out.println(entry.playerName);
					// A name that is empty or starts with a space is rejected and the field
					// cleared, so leading-space names never reach addEntry; accepted names are
					// trimmed.
					if (!entry.playerName.equals("")
							&& !" ".equals(String.valueOf(entry.playerName.charAt(0)))) {
						entry.addEntry(entry.playerName.trim(), entry.newScore);
						GameState.pendingScore = 0;
					} else {
						entry.start("");
					}
				}
				// caret blinking
				if (System.currentTimeMillis() - entry.blinkStart > 500L && entry.cursorVisible) {
					entry.cursorVisible = false;
					return;
				}
				if (System.currentTimeMillis() - entry.blinkStart > 1000L) {
					entry.blinkStart = System.currentTimeMillis();
					entry.cursorVisible = true;
				}
			}
			break;
		}
		case 14:
			animateBackground();
			// A partial code is thrown away one second after the last digit.
			if ((System.currentTimeMillis() - inputTime) > 1000
					&& inputTime != 0) {
				resetInput();
			}
			break;
		case 19:
			// The exit logo stays for half of logoMillis.
			if ((System.currentTimeMillis() - timer) > (GameState.logoMillis >> 1)) {
				display.exitGame();
			}
			break;
		default:
			break;
		}
	}

	private void advanceTransition(int whichState) {
		// A count of 0 ends a pass: states 6 and 18 restart the animation, while the intro (state
		// 2) moves on and frees its resources.
		if (transition.getCount() == 0) {
			if (whichState == 6 || whichState == 18) {
				resetTransition();
			} else {
				// With no forced locale the player chooses from the list in state 4; otherwise
				// that locale's strings load and the sound prompt opens.
				if (BloonsMIDlet.forcedLocale == null) {
					state = 4;
					selection = 0;
				} else {
					// Called only for its side effect of reading the more-games URL of the first
					// listed language; the code it returns is not used.
					getLanguageCode(0);
					if (BloonsMIDlet.forcedLocale.equals("en-GB")) {
						display.loadStringTable(9216);
					} else if (BloonsMIDlet.forcedLocale.equals("es-ES")) {
						display.loadStringTable(9220);
					} else if (BloonsMIDlet.forcedLocale.equals("fr-FR")) {
						display.loadStringTable(9217);
					} else if (BloonsMIDlet.forcedLocale.equals("it-IT")) {
						display.loadStringTable(9218);
					} else if (BloonsMIDlet.forcedLocale.equals("de-DE")) {
						display.loadStringTable(9219);
					}
					state = 5;
					startSlideIn();
					messageBar.setTextFromKey(1, (MainScreen.screenWidth << 1)
							/ 3, panelLines);
				}
				clearTransitions();
			}
		} else {
			if (transition != null) {
				// Advances the animation by 30 on each tick.
				transition.advance(30);
			}
		}
		// The label in state 6 moves 1 px each time bobDelay * 4 ms pass, from 0 up to just past
		// minus half a text height and back past 0; with text height 12 it turns at -7 and at 1.
		if (whichState == 6) {
			if (labelRising) {
				if (labelOffset < -(display.getTextHeight() >> 1)) {
					labelRising = false;
				}
				if ((System.currentTimeMillis() - timer) > (GameState.bobDelay << 2)) {
					labelOffset--;
					timer = System.currentTimeMillis();
				}
			} else {
				if (labelOffset > 0) {
					labelRising = true;
				}
				if ((System.currentTimeMillis() - timer) > (GameState.bobDelay << 2)) {
					labelOffset++;
					timer = System.currentTimeMillis();
				}
			}
		}
	}

	public final void render(Graphics g) {
		switch (state) {
		case 0:
			// The first frame only clears the screen and sets loadStep to 1, so a blank frame
			// shows before step 1 loads.
			if (loadStep == 0) {
				clearScreen(g);
				loadStep++;
			} else {
				clearScreen(g);
				g.setColor(0xffffff);
				// The outline is inset 30 px on each side and 20 px tall around centerY; the red
				// bar is drawn 2 px inside it, progress pixels wide.
				g.drawRect(30, MainScreen.centerY - 10,
						MainScreen.screenWidth - (30 << 1), 20);
				g.setColor(0xff0000);
				g.fillRect(32, (MainScreen.centerY - 10) + 2, progress, 16);
				if (progress >= 80) {
					progress += 2;
				}
				// One loading step runs per painted frame, so the bar repaints between steps.
				if (loadStep <= 9) {
					loadNextStep();
				}
			}
			break;
		case 1:
		case 19:
			clearScreen(g);
			// The exit logo adds sprites 2 and 3 above and below the centered splash sprite 1.
			if (state == 19) {
				logoSprites[2].draw(g, MainScreen.centerX
						- (logoSprites[2].getTransformedWidth(0) >> 1),
						MainScreen.centerY
								- (logoSprites[1].getTransformedHeight(0) >> 1)
								- (logoSprites[2].getTransformedHeight(0) << 1),
						0);
				logoSprites[3].draw(g, MainScreen.centerX
						- (logoSprites[3].getTransformedWidth(0) >> 1),
						MainScreen.centerY
								+ (logoSprites[1].getTransformedHeight(0) >> 1)
								+ logoSprites[3].getTransformedHeight(0), 0);
			}
			logoSprites[1].draw(g, MainScreen.centerX
					- (logoSprites[1].getTransformedWidth(0) >> 1),
					MainScreen.centerY
							- (logoSprites[1].getTransformedHeight(0) >> 1), 0);
			break;
		case 2:
			drawBackground(g, GameState.backgroundImage);
			transition.paint(g);
			break;
		case 3:
			clearScreen(g);
			backgroundSprites[0].draw(g, MainScreen.centerX
					- (backgroundSprites[0].getTransformedWidth(0) >> 1),
					MainScreen.centerY
							- (backgroundSprites[0].getTransformedHeight(0) >> 1),
					0);
			break;
		case 4: {
			drawBackground(g, GameState.backgroundImage);
			display.setGlyphs(GameState.textFont);
			byte h = (byte) display.getTextHeight();
			int row = 0;
			// row and x count together; row r is drawn at rowY + h * (r + 1), e.g. with h 12 and
			// rowY 80 rows 0 and 1 sit at 92 and 104. The selected row gets arrows and its own
			// select label.
			for (int x = 0; x < BloonsMIDlet.languages.size(); x++) {
				if (selection == x) {
					display.drawText(g, "< "
							+ languageNames[row] + " >",
							MainScreen.centerX, (rowY + (h + (h
									* row))), MainScreen.anchorTopCenter);
					drawLabels(g, selectLabels[row], null);
				} else {
					display.setGlyphs(GameState.textFont);
					display.drawText(g,
							languageNames[row], MainScreen.centerX,
							(rowY + (h + (h * row))),
							MainScreen.anchorTopCenter);
				}
				row++;
			}
			break;
		}
		case 5:
			// 70 means no label in drawMessageBox and drawBottomLabels; here strings 3 and 2 are
			// drawn as the left and right labels.
			drawMessageBox(g, 2, 3, 70, 5);
			display.paintOverlay(g);
			break;
		case 6:
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
			transition.paint(g);
			if (state == 6) {
				display.setGlyphs(GameState.textFont);
				labelY = labelOffset
						+ (MainScreen.screenHeight - (MainScreen.centerY >> 2));
				display.drawText(g, display
						.getString(56), MainScreen.centerX, labelY,
						MainScreen.anchorTopCenter);
			}
			display.paintOverlay(g);
			break;
		case 7: {
			ScrollList menu = slideMenu;
			drawBackground(g, GameState.backgroundImage);
			menu.screen.gameBoard.drawScenery(g);
			if (BloonsMIDlet.hasMoreGamesUrl) {
				// The last menu row is 16 when a more-games URL exists, else 15.
				menu.paintRows(g, 16);
			} else {
				menu.paintRows(g, 15);
			}
			menu.screen.gameBoard.drawBottomLabels(g, 4, 8);
			display.paintOverlay(g);
			break;
		}
		case 8:
			levelSelect.paint(g);
			display.paintOverlay(g);
			break;
		case 9: {
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
			HighScoreScreen entry = textEntry;
			entry.game.setGlyphs(GameState.pageFont);
			int lineHeight = entry.game.getTextHeight();
			// Name entry layout: two button sprites centered, the title and score over them, then
			// the prompt, the name box with its caret, and a hint under the box.
			entry.buttonSprites[0].draw(g, MainScreen.centerX
					- (entry.buttonSprites[0].getTransformedWidth(0) >> 1),
					MainScreen.centerY
							- (entry.buttonSprites[0].getTransformedHeight(0) >> 1), 0);
			entry.buttonSprites[1].draw(g, MainScreen.centerX
					- (entry.buttonSprites[1].getTransformedWidth(0) >> 1),
					MainScreen.centerY - entry.buttonSprites[1].getTransformedHeight(0), 0);
			g.setColor(0);
			entry.game.setGlyphs(GameState.textFont);
			String title = entry.game.getString(21);
			entry.game.drawText(g, title, MainScreen.centerX
					- (entry.game.measureText(title) >> 1),
					MainScreen.centerY
							- ((entry.game.getTextHeight() << 1)
									+ entry.buttonSprites[1].getTransformedHeight(0) >> 1),
					MainScreen.anchorTopLeft);
			String scoreText = String.valueOf(entry.newScore);
			entry.game.drawText(g, scoreText, MainScreen.centerX
					- (entry.game.measureText(scoreText) >> 1),
					MainScreen.centerY - (entry.buttonSprites[1].getTransformedHeight(0) >> 1),
					MainScreen.anchorTopLeft);
			entry.game.setGlyphs(GameState.pageFont);
			g.setColor(0x808080);
			AppCanvas.drawRoundRect(g, MainScreen.centerX
					- (entry.buttonSprites[1].getTransformedWidth(0) >> 1),
					MainScreen.centerY + 2,
					entry.buttonSprites[1].getTransformedWidth(0) - 1,
					entry.buttonSprites[1].getTransformedHeight(0), 5, 5);
			entry.game.drawText(g,
					entry.game.getString(22), MainScreen.centerX,
					MainScreen.centerY + 8, MainScreen.anchorTopCenter);
			int boxHeight = lineHeight + (lineHeight >> 1);
			int boxX = MainScreen.centerX >> 1;
			int boxY = MainScreen.centerY + lineHeight + 8 + (boxHeight >> 3);
			AppCanvas.drawRoundRect(g, boxX, boxY, MainScreen.centerX, boxHeight, 2, 2);
			entry.game.drawText(g, entry.playerName, boxX + 4,
					boxY + (boxHeight >> 3), MainScreen.anchorTopLeft);
			if (entry.cursorVisible) {
				AppCanvas.fillBar(g, boxX + 4
						+ entry.game.measureText(entry.playerName),
						boxY + (boxHeight >> 3),
						entry.game.getTextHeight());
			}
			entry.game.drawText(g,
					entry.game.getString(57), MainScreen.centerX,
					boxY + boxHeight + 2, MainScreen.anchorTopCenter);
			// The right label is shown only once a name has been typed; the left label is string 5
			// after a game and string 6 otherwise.
			if (entry.game.gameBoard.fromGame) {
				if (entry.playerName.length() > 0) {
					entry.game.gameBoard.drawBottomLabels(g, 7, 5);
				} else {
					entry.game.gameBoard.drawBottomLabels(g, 70, 5);
				}
			} else if (entry.playerName.length() > 0) {
				entry.game.gameBoard.drawBottomLabels(g, 7, 6);
			} else {
				entry.game.gameBoard.drawBottomLabels(g, 70, 6);
			}
			display.paintOverlay(g);
			break;
		}
		case 10:
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
			textEntry.paintHighScores(g);
			display.paintOverlay(g);
			break;
		case 11:
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
			drawTextBox(g, 14, MainScreen.centerX, 10);
			messageBar.paint(g);
			g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
			drawBottomLabels(g, 70, 6);
			display.paintOverlay(g);
			break;
		case 12:
			drawMessageBox(g, 2, 3, 70, 5);
			display.paintOverlay(g);
			break;
		case 14: {
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
			drawTextBox(g, 15, MainScreen.centerX, 10);
			messageBar.paint(g);
			g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
			drawBottomLabels(g, 70, 6);
			// The cheat message sits in three nested rectangles, dark to light, centered on the
			// screen, with string 56 at the bottom.
			if (cheatShowing) {
				display.setGlyphs(GameState.textFont);
				int textWidth = display.measureText(cheatMessage);
				int w = textWidth + 6;
				int h = display.getTextHeight() + 6;
				int x = (MainScreen.screenWidth - textWidth) / 2 - 3;
				int y = (MainScreen.screenHeight - display.getTextHeight()) / 2 - 3;

				g.setColor(79, 79, 79);
				g.fillRoundRect(x - 6, y - 6, w + 12, h + 12, 0, 0);
				g.setColor(33, 33, 33);
				g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 0, 0);
				g.setColor(200, 200, 200);
				g.fillRoundRect(x, y, w, h, 0, 0);
				display.drawText(g, cheatMessage, x + 3, y + 3,
						MainScreen.anchorTopLeft);
				display.drawText(g, display
						.getString(56), MainScreen.centerX,
						MainScreen.screenHeight, MainScreen.anchorBottomCenter);
			}
			display.paintOverlay(g);
			break;
		}
		case 15:
			break;
		case 16:
			drawMessageBox(g, 2, 3, 70, 5);
			display.paintOverlay(g);
			break;
		case 18:
			drawBottomBar(g);
			display.paintOverlay(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Four copies of the quarter-width strip cover the screen; the clouds are then drawn from the
	 * last to the first at their current positions.
	 */
	public static void drawBackground(Graphics g, Image image) {
		for (int i = 0; i < 4; i++) {
			g.drawImage(image, (MainScreen.screenWidth >> 2) * i, 0,
					MainScreen.anchorTopLeft);
		}
		for (byte i = (byte) (GameState.cloudSprites.length - 1); i >= 0; i--) {
			GameState.cloudSprites[i].draw(g, GameState.cloudX[i],
					GameState.cloudY[i], 0);
		}
	}

	/**
	 * Each call moves every scenery item up 1 px and wraps an item that has fully left the top
	 * back to one sprite height below the bottom, so the scenery moves only while it is painted.
	 * Outside gameplay, most states also draw menu item 3 at the top center.
	 */
	public final void drawScenery(Graphics g) {
		for (byte i = (byte) (backgroundSprites.length - 1); i >= 0; i--) {
			GameState.sceneryY[i]--;
			GameState.sceneryY[i + 4]--;
			// Items i and i + 4 share sprite i and so wrap at the same height.
			if (GameState.sceneryY[i] < -backgroundSprites[i]
					.getTransformedHeight(0)) {
				GameState.sceneryY[i] = MainScreen.screenHeight
						+ backgroundSprites[i].getTransformedHeight(0);
			}
			if (GameState.sceneryY[i + 4] < -backgroundSprites[i]
					.getTransformedHeight(0)) {
				GameState.sceneryY[i + 4] = MainScreen.screenHeight
						+ backgroundSprites[i].getTransformedHeight(0);
			}
			backgroundSprites[i].draw(g, GameState.sceneryX[i],
					GameState.sceneryY[i], 0);
			backgroundSprites[i].draw(g, GameState.sceneryX[i + 4],
					GameState.sceneryY[i + 4], 0);
		}
		if (display.screenState == 1) {
			if (display.gameController != null) {
				if (!display.gameController.bonusShown) {
					return;
				}
			}
		} else {
			switch (state) {
			case 8:
			case 10:
			case 11:
			case 14:
			case 18:
				break;
			default:
				if (slideMenu != null) {
					slideMenu.items[3].draw(
							g,
							MainScreen.centerX
									- (slideMenu.items[3].getTransformedWidth(0) >> 1),
							5, 0);
				}
				break;
			}
		}
	}

	private static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
	}

	/**
	 * Paints a panel centered on the screen that slides in from the right, its messageBar text, a
	 * pulsing icon at its top right once in place, and soft-key labels. A centerKey other than 70
	 * draws only that label at the bottom center; otherwise the left and right keys are drawn
	 * unless they are 70.
	 */
	public final void drawMessageBox(Graphics g, int rightKey, int leftKey, int centerKey, int textAlignment) {
		// With introStep 0 the background and scenery are painted first; otherwise whatever is
		// already on screen stays behind the panel.
		if (GameState.introStep == 0) {
			drawBackground(g, GameState.backgroundImage);
			drawScenery(g);
		}
		slideX -= 20;
		if (slideX < 0) {
			slideX = 0;
		}
		display.setGlyphs(GameState.textFont);
		int lineHeight = display.getTextHeight();
		int topBuffer = lineHeight + 2;
		int backHeight = topBuffer * 2 + lineHeight * 3;
		if (backHeight % 2 != 0) {
			backHeight++;
		}
		// The panel is centered vertically; with backHeight 64 and centerY 160 its top is at 128.
		int top = MainScreen.centerY - (backHeight >> 1);
		g.setColor(0);
		g.fillRoundRect(slideX + 1, top, MainScreen.screenWidth - 2,
				backHeight, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(slideX + 2 + 1, top + 2, MainScreen.screenWidth - 2
				- margin, backHeight - margin, 5, 5);

		int boxLeft = slideX + (MainScreen.centerX - (messageBar.textLayout.getWidth() >> 1));
		int boxTop = MainScreen.centerY;
		messageBar.paintClipped(g, boxLeft + 2, boxTop, MainScreen.screenWidth,
				lineHeight * 3, textAlignment);
		g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);

		if (slideX == 0) {
			boxTop = MainScreen.centerY - (backHeight >> 1);
			// The icon is right-aligned and straddles the panel's top edge by half its height.
			drawPulsing(g, MainScreen.screenWidth - GameState.hudSprites[1].getTransformedWidth(0), boxTop
					- (GameState.hudSprites[1].getTransformedHeight(0) >> 1));
		}

		display.setGlyphs(GameState.textFont);
		display.getTextHeight();

		int y = MainScreen.screenHeight;
		if (slideX == 0) {
			if (centerKey == 70) {
				if (leftKey != 70) {
					display.drawText(g,
							display.getString(leftKey), 2, (y),
							MainScreen.anchorBottomLeft);
				}
				if (rightKey != 70) {
					display.drawText(g,
							display.getString(rightKey),
							MainScreen.screenWidth - 2, (y),
							MainScreen.anchorBottomRight);
				}
			} else {
				display.drawText(g,
						display.getString(centerKey),
						MainScreen.centerX, (y), MainScreen.anchorBottomCenter);
			}
		}
	}

	public final void drawPulsing(Graphics g, int x, int y) {
		// pulseMillis is a millisecond interval: the icon shows its normal frame for pulseMillis
		// ms and the alternate one for a tenth of that. It shares timer with the state timers.
		if ((System.currentTimeMillis() - timer) > GameState.pulseMillis
				&& !blink) {
			timer = System.currentTimeMillis();
			blink = true;
		} else if ((System.currentTimeMillis() - timer) > (GameState.pulseMillis / 10)
				&& blink) {
			timer = System.currentTimeMillis();
			blink = false;
		}
		if (!blink) {
			GameState.hudSprites[1].draw(g, x, y, 0);
		} else {
			GameState.hudSprites[2].draw(g, x, y, 0);
		}
	}

	/**
	 * Starts the panel slide-in by pushing slideX a full screen width to the right.
	 */
	public final void startSlideIn() {
		// The old text position is cleared before the caller sets new text, and slideX set to the
		// screen width puts the panel fully off the right edge.
		messageBar.reset();
		slideX = MainScreen.screenWidth;

		// When a game controller exists its base x and step count are reset too.
		if (display.gameController != null) {
			GameState.baseX = MainScreen.screenWidth;
		}

		if (display.gameController != null) {
			display.gameController.stepCount = 0;
		}
	}

	public static void drawCorners(Graphics g, int rightKey) {
		drawCornerIcon(g, 2, true);
		drawCornerIcon(g, rightKey, false);
	}

	/**
	 * Key 0 draws nothing; keys 2, 3 and 4 pick icons 2, 0 and 1, and any other value is used as
	 * the icon index directly. The icon is drawn 2 px in from the bottom corner.
	 */
	private static void drawCornerIcon(Graphics g, int key, boolean leftSide) {
		if (key == 0) {
			return;
		}
		switch (key) {
		case 2:
			key = 2;
			break;
		case 3:
			key = 0;
			break;
		case 4:
			key = 1;
			break;
		default:
			break;
		}
		if (leftSide) {
			// bottom left
			int y = MainScreen.screenHeight
					- (GameState.softKeyIcons[key].getTransformedHeight(0) + 2);
			GameState.softKeyIcons[key].draw(g, 2, y, 0);
		} else {
			// bottom right
			int x = (MainScreen.screenWidth - (GameState.softKeyIcons[key]
					.getTransformedWidth(0) + 2));
			GameState.softKeyIcons[key]
					.draw(g, x, MainScreen.screenHeight
							- (GameState.softKeyIcons[key].getTransformedHeight(0) + 2),
							0);
		}
	}

	/**
	 * Either key set to 70 leaves that side empty; keyRight goes bottom right and keyLeft bottom
	 * left.
	 */
	public final void drawBottomLabels(Graphics g, int keyRight, int keyLeft) {
		String rightLabel = null;
		String leftLabel = null;
		if (keyRight != 70) {
			rightLabel = display.getString(keyRight);
		}
		if (keyLeft != 70) {
			leftLabel = display.getString(keyLeft);
		}
		drawLabels(g, rightLabel, leftLabel);
	}

	private void drawLabels(Graphics g, String rightLabel, String leftLabel) {
		display.setGlyphs(GameState.textFont);
		if (leftLabel != null) {
			display.drawText(g, leftLabel, 2,
					MainScreen.screenHeight - 2, MainScreen.anchorBottomLeft);
		}
		if (rightLabel != null) {
			display.drawText(g, rightLabel,
					MainScreen.screenWidth - 2,
					MainScreen.screenHeight - 2, MainScreen.anchorBottomRight);
		}
	}

	/**
	 * Reads "/<name>.txt" from resources, decoded as UTF-8.
	 */
	public static String readText(String name) {
		// The name gets a leading slash and a .txt suffix, e.g. "en-GB" becomes "/en-GB.txt"; if
		// decoding throws, null is returned.
		byte[] readBytes = ResourceLoader.loadBytes(new StringBuffer("/").append(name + ".txt")
				.toString());
		try {
			return new String(readBytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reached through action 29. It mostly steps back to the main menu on the row the player came
	 * from, but in the sound prompt it chooses silence and in the menu it opens the exit prompt.
	 */
	private void handleLeftSoftKey() {
		switch (state) {
		case 5:
			// Same setup as selecting with sound on, except that sound is turned off and the logo
			// and intro resources are dropped.
			if (slideX == 0) {
				MainScreen.soundEnabled = false;
				logoSprites = null;
				state = 6;
				timer = System.currentTimeMillis();
				GameState.transitionSprites = ResourceLoader.loadSprites(2055);
				transitionFrames = ResourceLoader.loadData(2048);
				introSheet = null;
				introSprites = null;
				transitionFrames.setSprites(GameState.transitionSprites);
				transition = null;
				transition = new Cursor(transitionFrames);
				ResourceLoader.release();
				resetTransition();
			}
			break;
		case 7:
			state = 16;
			MainScreen.stopSound();
			startSlideIn();
			messageBar.setTextFromKey(17, (MainScreen.screenWidth << 1) / 3,
					panelLines);
			break;
		case 8:
			state = 7;
			MainScreen.playSound(0);
			selection = 11;
			break;
		case 10:
			state = 7;
			MainScreen.playSound(0);
			// The score table returns to its own menu row (13), or to the top row when it was
			// reached from a game.
			if (!fromGame) {
				selection = 13;
			} else {
				selection = 11;
			}
			textEntry.buttonSprites = null;
			fromGame = false;
			break;
		case 11:
			// When inMenu is set, control passes to display.screenState 1 with selection 41
			// instead of returning to the main menu.
			if (!GameState.inMenu) {
				state = 7;
				MainScreen.playSound(0);
				selection = 14;
			} else {
				display.screenState = 1;
				selection = 41;
			}
			break;
		case 12:
			if (slideX == 0) {
				state = 7;
				MainScreen.playSound(0);
				selection = 16;
			}
			break;
		case 14:
			state = 7;
			MainScreen.playSound(0);
			selection = 15;
			break;
		case 16:
			if (slideX == 0) {
				state = 7;
				MainScreen.playSound(0);
			}
			break;
		case 18:
			// Leaves the panel when the URL is not showing; otherwise hides the URL and shows text
			// 58 again.
			if (!urlShown) {
				if (slideX == 0) {
					unloadTransition();
					MainScreen.playSound(0);
					state = 7;
					selection = 11;
				}
			} else {
				if (slideX == 0) {
					urlShown = false;
					state = 18;
					startSlideIn();
					messageBar.setTextFromKey(58,
							MainScreen.screenWidth - (display.gameBoard.margin << 2),
							panelLines);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * up is true for up keys. In the menu the row changes only when tick finishes the slide, using
	 * the movingUp flag set here; text pages scroll instead.
	 */
	private void moveSelection(boolean upDirection) {
		if (upDirection) {
			switch (state) {
			case 4:
				selection--;
				// The language list wraps; with five languages, up from 0 goes to 4 and down from
				// 4 goes to 0.
				if (selection < 0) {
					selection = BloonsMIDlet.languages.size() - 1;
				}
				break;
			case 7:
				slideMenu.movingUp = upDirection;
				slideMenu.toggle();
				break;
			case 8:
				levelSelect.handleKey(1);
				break;
			case 11:
			case 12:
			case 14:
			case 18:
				messageBar.scroll(upDirection);
				break;
			default:
				break;
			}
		} else {
			switch (state) {
			case 4:
				selection++;
				if (selection >= BloonsMIDlet.languages.size()) {
					selection = 0;
				}
				break;
			case 7:
				slideMenu.movingUp = upDirection;
				slideMenu.toggle();
				break;
			case 8:
				levelSelect.handleKey(6);
				break;
			case 11:
			case 12:
			case 14:
			case 18:
				messageBar.scroll(upDirection);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the five listed locales to the string table codes given to loadStringTable and reads
	 * the matching HO-URL-<locale> property; any other locale, or null, returns -1 without reading
	 * a URL.
	 */
	private int getLanguageCode(int languageIndex) {
		String currentLanguage = ((String) BloonsMIDlet.languages.elementAt(languageIndex));
		if (currentLanguage != null) {
			if (currentLanguage.equals("en-GB")) {
				loadAppUrl("HO-URL-en-GB");
				return 9216;
			} else if (currentLanguage.equals("fr-FR")) {
				loadAppUrl("HO-URL-fr-FR");
				return 9217;
			} else if (currentLanguage.equals("it-IT")) {
				loadAppUrl("HO-URL-it-IT");
				return 9218;
			} else if (currentLanguage.equals("de-DE")) {
				loadAppUrl("HO-URL-de-DE");
				return 9219;
			} else if (currentLanguage.equals("es-ES")) {
				loadAppUrl("HO-URL-es-ES");
				return 9220;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	private void loadAppUrl(String propertyName) {
		String readUrl = display.bloonsMidlet.getAppProperty(propertyName);
		System.out.println("url " + readUrl);
		BloonsMIDlet.moreGamesUrl = readUrl;
		// A missing or empty property turns off the more-games row, so the menu wraps at 15
		// instead of 16.
		if (readUrl == null || readUrl.equals("")) {
			BloonsMIDlet.hasMoreGamesUrl = false;
		} else {
			BloonsMIDlet.hasMoreGamesUrl = true;
		}
	}

	/**
	 * Clouds 0 and 1 move 3 px per tick, 2 and 3 move 2 px, 4 and 5 move 1 px. Past the right edge
	 * a cloud restarts just off the left edge, and cloud 0 switches rows each time; with centerY
	 * 160 it alternates between 80 and 160.
	 */
	public static void animateBackground() {
		for (byte i = 0; i < GameState.cloudSprites.length; i++) {
			switch (i) {
			case 0:
			case 1:
				GameState.cloudX[i] += 3;
				break;
			case 2:
			case 3:
				GameState.cloudX[i] += 2;
				break;
			case 4:
			case 5:
				GameState.cloudX[i]++;
				break;
			default:
				break;
			}
			if (GameState.cloudX[i] > MainScreen.screenWidth) {
				GameState.cloudX[i] = -GameState.cloudSprites[i]
						.getTransformedWidth(0);
				if (i == 0) {
					if (GameState.cloudY[i] == (MainScreen.centerY >> 1)) {
						GameState.cloudY[i] = (MainScreen.centerY + MainScreen.centerY) >> 1;
					} else {
						GameState.cloudY[i] = MainScreen.centerY >> 1;
					}
				}
			}
		}
	}

	public final void drawTextBox(Graphics g, int titleKey, int centerX, int y) {
		String title = display.getString(titleKey);
		display.setGlyphs(GameState.menuFont);
		display.setGlyphs(GameState.textFont);
		// The title bar is inset on both sides by the width of string 64 plus 1 px and is one text
		// line tall, with the title centered on centerX.
		int leftWidth = (1 + display
				.measureText(display.getString(64)));
		g.setColor(0xffffff);
		g.fillRect(leftWidth, y - 1, MainScreen.screenWidth
				- (leftWidth << 1), (display.getTextHeight() + 1));
		g.setColor(0x000000);
		g.drawRect(leftWidth, y - 1, MainScreen.screenWidth
				- (leftWidth << 1), (display.getTextHeight() + 1));
		display.drawText(g, title, centerX
				- (display.measureText(title) >> 1),
				(y), MainScreen.anchorTopLeft);
	}

	/**
	 * Drops the logo, intro and transition objects and the loaded transition sprites and frames.
	 */
	private void unloadTransition() {
		clearTransitions();
		GameState.transitionSprites = null;
		transitionFrames = null;
	}

	private void clearTransitions() {
		logoSprites = null;
		introSheet = null;
		introSprites = null;
		transition = null;
	}

	/**
	 * Same loading sequence as selecting in the sound prompt: load frames and sprites, build a new
	 * cursor, restart timer and rewind to frame 0.
	 */
	public final void startTransition() {
		GameState.transitionSprites = ResourceLoader.loadSprites(2055);
		transitionFrames = ResourceLoader.loadData(2048);
		transition = null;
		transitionFrames.setSprites(GameState.transitionSprites);
		transition = new Cursor(transitionFrames);
		timer = System.currentTimeMillis();
		ResourceLoader.release();
		resetTransition();
	}

	/**
	 * Replaces every match and resumes searching after the inserted text, so a replacement
	 * containing find is not searched again. Example: "aXbX" with X to YY becomes "aYYbX", then
	 * the search resumes at 3 and gives "aYYbYY".
	 */
	public static void replaceAll(StringBuffer sb, String find, String replace) {
		int flen = find.length();
		if (flen == 0) {
			return; // so we don't loop forever
		}
		int rlen = replace.length();
		int index = indexOfText(sb, find, 0);
		while (index != -1) {
			sb.delete(index, index + flen);
			sb.insert(index, replace);
			index = index + rlen;
			index = indexOfText(sb, find, index);
		}
	}

	/**
	 * Works like String.indexOf on a StringBuffer: a negative start counts as 0, an empty pattern
	 * returns start (or the length when start is at or past the end), and -1 means no match.
	 */
	private static int indexOfText(StringBuffer string, String pattern,
			int start) {
		int max = string.length();
		int patternLength = pattern.length();
		if (start >= max) {
			if (patternLength == 0) {
				return max;
			} else {
				return -1;
			}
		}
		if (start < 0) {
			start = 0;
		}
		if (patternLength == 0) {
			return start;
		}

		char first = pattern.charAt(0);
		int lastValidStart = max - patternLength;
		// Skips ahead to the next position holding the pattern's first character, then compares
		// the rest. Example: "abcabd" with "abd" fails at 0 on c against d and returns 3.
		for (; start <= lastValidStart; start++) {
			if (string.charAt(start) != first) {
				while (++start <= lastValidStart
						&& string.charAt(start) != first) {
				}
			}

			if (start <= lastValidStart) {
				int indexIntoSource = start + 1;
				int patternEnd = indexIntoSource + patternLength - 1;
				int indexIntoPattern = 1;
				for (; indexIntoSource < patternEnd
						&& string.charAt(indexIntoSource) == pattern
								.charAt(indexIntoPattern); indexIntoSource++, indexIntoPattern++) {
				}
				if (indexIntoSource == patternEnd) {
					return start;
				}
			}
		}
		return -1;
	}

	private GameFlow() {
	}

}
