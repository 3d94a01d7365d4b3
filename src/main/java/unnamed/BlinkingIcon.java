/*
 * Draws and drives a level-select grid of 7 columns by 8 rows, plus a toggle box in the last row's
 * last column. paint numbers the first GameState.unlockedLevels cells, draws the rest locked, and
 * outlines the cursor cell or the box in yellow while blinkOn is set. handleKey moves the cursor
 * through cursorCol and cursorRow, or onto the box through cursorOnBox. On key 8 it either flips
 * hideCount or starts the level under the cursor through canvas.gameController. resetCursor places
 * the cursor using the current unlockedLevels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A level grid of 7 columns by 8 rows, where the last row has a single cell, plus a box in the
 * last column that toggles hideCount. GameState.unlockedLevels is the number of selectable cells.
 */
public final class BlinkingIcon {
	private MainScreen canvas;
	/**
	 * Pixel spacing between cells; the constructor's centering, the cell positions in paint and
	 * the cursor frame all add it, so changing it keeps them aligned.
	 */
	private byte gap = 2;
	public SpriteFrame tiles[];
	private int cursorCol = 0;
	private int cursorRow = 0;
	private int rows = 8;
	private int columns = 7;
	long lastToggle;
	boolean blinkOn = false;
	int blinkInterval = 200;
	private int originX;
	private int originY;
	/**
	 * While true, paint frames the box instead of the cell at cursorCol and cursorRow, and key 8
	 * toggles hideCount instead of starting a level.
	 */
	public boolean cursorOnBox = false;
	private SpriteFrame lockedTile;
	public boolean hideCount = false;

	public BlinkingIcon(MainScreen canvas) {
		this.canvas = canvas;
		// The frames are used by index: 0 and 1 are the alternating cell backgrounds, 2 is
		// centered on locked cells, 3 is the footer and 4 is the locked overlay.
		tiles = ResourceLoader.loadSprites(4097);
		lockedTile = tiles[4];
		// With a tile width of 20, totalW = 20 * 7 + 2 * 6 = 152, and on a 176-pixel screen
		// originX = (176 - 152) >> 1 = 12, since minus binds tighter than the shift.
		int totalW = (tiles[0].getTransformedWidth(0) * columns + gap
				* (columns - 1));
		int totalH = (tiles[0].getTransformedHeight(0) * rows + gap * (rows - 1));

		originX = MainScreen.screenWidth - totalW >> 1;
		originY = MainScreen.screenHeight - totalH >> 1;
		// Called once the sprites are loaded; it passes null to the archive's loadHeader.
		ResourceLoader.release();

		lastToggle = System.currentTimeMillis();
		blinkOn = true;
		resetCursor();
	}

	/**
	 * Starting from cell 0, it advances unlockedLevels - 1 times. For example, 9 unlocked levels
	 * give 8 advances, ending at column 1, row 1, which is cell 8 and shows number 9. cursorOnBox
	 * is not cleared here.
	 */
	final void resetCursor() {
		cursorCol = 0;
		cursorRow = 0;
		// Puts the cursor on the highest selectable cell, unlockedLevels - 1.
		for (int i = 0; i < GameState.unlockedLevels - 1; i++)
			advanceCursor();

	}

	/**
	 * Wraps past the last column to column 0 of the next row, but stays in the last column of the
	 * last row. Because the last row has only column 0, any step right on that row moves onto the
	 * box.
	 */
	public final void advanceCursor() {
		cursorCol++;
		if (cursorCol > columns - 1) {
			if (cursorRow < rows - 1) {
				cursorRow++;
				cursorCol = 0;
			} else {
				cursorCol = columns - 1;
			}
		}
		if (cursorRow == rows - 1 && cursorCol > 0) {
			cursorCol = 0;
			cursorOnBox = true;
		}
	}

	public final void paint(Graphics g) {
		GameFlow.drawBackground(g, GameState.backgroundImage);
		canvas.gameBoard.drawScenery(g);
		canvas.gameBoard.drawTextBox(g, 34, MainScreen.centerX, 2);
		int col = 0;
		int tileWidth = tiles[0].getTransformedWidth(0);
		int drawX = originX;
		int drawY = originY;
		// This only increments for unlocked cells, so it stops at unlockedLevels, and every later
		// cell passes the locked test below.
		int levelNumber = 0;
		// Each full row toggles this 7 times, an odd count, so the next row starts with the other
		// shade and the cells form a checkerboard.
		boolean lightTile = true;
		canvas.setGlyphs(GameState.pageFont);
		int r;
		for (r = 0; r < rows; r++) {
			for (col = 0; col < columns; col++) {
				if (lightTile)
					tiles[0].draw(g, drawX, drawY, 0);
				else
					tiles[1].draw(g, drawX, drawY, 0);
				// Cells from unlockedLevels on are drawn locked; the rest show the numbers 1 to
				// unlockedLevels.
				if (levelNumber > GameState.unlockedLevels - 1) {
					lockedTile.draw(g, drawX, drawY, 0);
					tiles[2].draw(
							g,
							drawX
									+ (tileWidth / 2 - tiles[2]
											.getTransformedWidth(0) / 2),
							drawY
									+ (tileWidth / 2 - tiles[2]
											.getTransformedHeight(0) / 2), 0);
				} else {
					canvas.drawNumber(g, ++levelNumber, drawX + tileWidth / 2,
							(drawY + tileWidth / 2)
									- canvas.getTextHeight()
									/ 2,
							MainScreen.anchorTopCenter);
				}
				// the last row only holds a single cell
				if (r == rows - 1) {
					// Breaking after the single cell of the last row ends the inner loop early;
					// the outer loop then runs r up to rows.
					break;
				}
				drawX = originX + (tileWidth + gap) * (col + 1);
				lightTile = lightTile ? false : true;
			}

			// The vertical step reuses tileWidth rather than the tile height.
			drawY = originY + (tileWidth + gap) * (r + 1);
			drawX = originX;
		}

		// After the loops r equals rows, so r - 1 is the last row. The box is inset a quarter tile
		// and is two thirds of a tile wide; with a tile width of 21 that is an inset of 5 and a
		// size of 14.
		int boxY = originY + (tileWidth + gap) * (r - 1) + tileWidth / 4;
		int boxX = originX + (tileWidth + gap) * (columns - 1) + tileWidth / 4;
		g.setColor(0xcccccc);

		g.fillRect(boxX, boxY, (tileWidth * 2) / 3, (tileWidth * 2) / 3);

		g.setColor(0x000000);
		g.drawRect(boxX - 1, boxY - 1, (tileWidth * 2) / 3 + 1,
				(tileWidth * 2) / 3 + 1);
		canvas.setGlyphs(GameState.pageFont);
		// Strings 49 and 50 are placed on two lines, each ending at the box's left edge, since its
		// measured width is subtracted from boxX.
		canvas
				.drawText(
						g,
						canvas.getString(49),
						boxX
								- canvas
										.measureText(canvas.getString(49)),
						boxY, MainScreen.anchorTopLeft);
		canvas
				.drawText(
						g,
						canvas.getString(50),
						boxX
								- canvas
										.measureText(canvas.getString(50)),
						boxY + canvas.getTextHeight(),
						MainScreen.anchorTopLeft);

		// Two nested rectangles, one pixel apart, give a yellow frame two pixels thick.
		if (blinkOn) {
			if (cursorOnBox) {
				g.setColor(0xffff00);
				g.drawRect(boxX - 1, boxY - 1, (tileWidth * 2) / 3 + 1,
						(tileWidth * 2) / 3 + 1);
				g.drawRect(boxX, boxY, (tileWidth * 2) / 3 - 1,
						(tileWidth * 2) / 3 - 1);

			} else {
				int cellX = originX + (tileWidth + gap) * cursorCol;
				int cellY = originY + (tileWidth + gap) * cursorRow;
				g.setColor(0xffff00);
				g.drawRect(cellX - 1, cellY - 1, tileWidth + 1, tileWidth + 1);
				g.drawRect(cellX, cellY, tileWidth - 1, tileWidth - 1);
			}
		}

		if (hideCount) {
			boxY = originY + (tileWidth + gap) * (r - 1) + tileWidth / 4;
			boxX = originX + (tileWidth + gap) * (columns - 1) + tileWidth / 4;

			// The icon is shifted right by a quarter of the box width.
			GameState.softKeyIcons[3].draw(g, boxX
					+ ((tileWidth * 2) / 3 >> 2), boxY, 0);
		}
		canvas.gameBoard.drawBottomLabels(g, 4, 6);
	}

	public final void paintFooter(Graphics g) {
		tiles[3].draw(g, 0, MainScreen.screenHeight
				- tiles[3].getTransformedHeight(0), 0);
	}

	public final void handleKey(int keyCode) {
		switch (keyCode) {
		// Moving up from the box goes to the last column of row 6. From row 0, the last column
		// moves onto the box, the middle columns jump to row 6 because the last row has no cell
		// there, and column 0 wraps to the single cell of row 7.
		case 1:
		case 18: // '\022'
			if (cursorOnBox) {
				cursorRow = rows - 2;
				cursorCol = columns - 1;
				cursorOnBox = false;
				break;
			}

			if (cursorRow == 0 && cursorCol == columns - 1)
				cursorOnBox = true;
			else if (cursorRow == 0 && cursorCol > 0
					&& cursorCol < columns - 1) {
				cursorRow = rows - 2;
			} else {
				cursorRow--;
				if (cursorRow < 0)
					cursorRow = rows - 1;
			}
			break;

		case 6:
		case 24: // '\030'
			// Moving down from the box goes to the last column of row 0, and the last column of
			// row 6 moves onto the box. Other moves wrap from row 7 to row 0, and entering row 7
			// forces column 0.
			if (cursorOnBox) {
				cursorRow = 0;
				cursorCol = columns - 1;
				cursorOnBox = false;
				break;
			}
			if (cursorRow == rows - 2 && cursorCol == columns - 1)
				cursorOnBox = true;
			else {
				cursorRow++;
				if (cursorRow > rows - 1)
					cursorRow = 0;
				if (cursorRow == rows - 1 && cursorCol > 0)
					cursorCol = 0;
			}
			break;

		case 5:
		case 22: // '\026'
			advanceCursor();
			break;

		case 2:
		case 20: // '\024'
			// Moving left from the box goes to the single cell of the last row. Past column 0 the
			// cursor moves to the end of the previous row; at the first cell it stays put.
			if (cursorOnBox) {
				cursorCol = 0;
				cursorRow = rows - 1;
				cursorOnBox = false;
				break;
			}
			cursorCol--;
			if (cursorCol < 0)
				if (cursorRow > 0) {
					cursorCol = columns - 1;
					cursorRow--;
				} else {
					cursorCol = 0;
				}
			break;

		case 8: // '\b'
			if (cursorOnBox) {
				hideCount = !hideCount;
				break;
			}

			// Cell n maps to id 5133 + n. Only cells below unlockedLevels start a level.
			int levelId = 5133 + (cursorCol + cursorRow * columns);

			if (levelId < 5133 + GameState.unlockedLevels) {
				canvas.screenState = 1;
				if (canvas.gameController == null) {
					// The first selection only creates the LevelScreen. Later selections reuse it,
					// resetting slideOffset, GameState.levelId, its images and its state in that
					// order.
					canvas.gameController = new LevelScreen(canvas, levelId);
				} else {
					LevelScreen controller = canvas.gameController;
					controller.slideOffset = MainScreen.screenWidth;
					GameState.levelId = levelId;
					controller.loadImages();
					controller.restart();
					// For 5133, a message is shown, introStep advances, and the method returns
					// before setPaused.
					if (GameState.levelId == 5133) {
						canvas.gameController.canvas.gameBoard.startSlideIn();
						canvas.gameController.canvas.gameBoard.messageBar
								.setTextFromKey(46 + GameState.introStep, MainScreen.screenWidth
										- (canvas.gameController.canvas.gameBoard.margin << 1),
										canvas.gameController.canvas.gameBoard.panelLines);
						GameState.introStep++;
						GameState.introRunning = true;
						return;
					}
					// Reached only for levels other than 5133 on a reused controller.
					UiHelper.setPaused(true);
				}
			}
			break;
		}
	}
}
