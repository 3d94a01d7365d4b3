/*
 * Shows wrapped text in a fixed-size window that scrolls by whole lines. Each setText variant
 * picks a font, records its line height, turns "<br>" into newlines, lays the text out through
 * TextLayout and decides whether scrolling is possible. scroll moves a zero-or-negative offset one
 * line at a time and updates the arrow flags, while paint (a framed box) and paintClipped (a
 * caller-given region) draw the layout shifted by that offset, with arrows where more text lies
 * beyond the window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
    /**
     * Used as the wrap width by setText and as the box width by paint.
     */
    private int width = 160;
    private int visibleLineCount = 10;
    TextLayout textLayout;

    /**
     * After setText, lineHeight holds the pixel height of one text line and visibleLineCount holds
     * the number of visible lines. Scroll steps and clip heights use them that way.
     */
    private int  lineHeight = 0;
    /**
     * Zero at the top and negative when scrolled, because the text is drawn shifted up by this
     * amount.
     */
    private int       scrollOffset = 0;
    private MainScreen game;
    /**
     * Index 0 is drawn as the up arrow and index 1 as the down arrow.
     */
    private SpriteFrame[] arrowSprites;
    private boolean       canScrollUp;
    private boolean       canScrollDown;
    private boolean       scrollable = false;

    public ScrollingText(MainScreen screen)
    {
        reset();
        if (arrowSprites == null)
            arrowSprites = ResourceLoader.loadSprites(2049);
        game = screen;
    }

    public final void reset()
    {
        // The canScroll flags are left untouched here; the next setText call sets them again.
        scrollOffset = 0;
        scrollable = false;
    }

    public final void paint(Graphics g)
    {
         // With lineHeight 12 and 10 visible lines, the block is 120 pixels high, starting 80
         // pixels left of centerX and 60 pixels above centerY. A black rounded frame is drawn 16
         // pixels outside it and a white one 13 pixels outside.
         int  textBlockHeight = lineHeight * visibleLineCount;
         int  textBlockX = MainScreen.centerX - (width >> 1);
         int  textBlockY = MainScreen.centerY - (textBlockHeight >> 1);

         g.setColor(0);
         AppCanvas.fillRoundRect(g, textBlockX - 16, textBlockY - 16, width + 29, textBlockHeight + 35, 6, 6);
         g.setColor(16777215);
         AppCanvas.fillRoundRect(g, textBlockX - 13, textBlockY - 13, width + 23, textBlockHeight + 29, 3, 3);
        // The clip limits drawing to the visible lines, so text moved by scrollOffset is hidden
        // outside the window.
        g.setClip(textBlockX, textBlockY, width, lineHeight * visibleLineCount);
        textLayout.draw(g, MainScreen.centerX - (width >> 1), textBlockY + scrollOffset, 4);
        if (canScrollUp)
            paintArrow(g, 0, MainScreen.centerX, textBlockY + 2, true);
        if (canScrollDown)
            paintArrow(g, 1, MainScreen.centerX, textBlockY + textBlockHeight, false);
    }

    /**
     * Uses pageFont and the fixed width, while the other two setters use textFont and a
     * caller-given wrap width.
     */
    public final void setText(String text, int visibleLines)
    {
        visibleLineCount = visibleLines;

        if (textLayout == null)
            textLayout = new TextLayout(game);
        else
            textLayout.clear();

        // The font is chosen before getTextHeight, so the line height matches the text being laid
        // out.
        game.setGlyphs(GameState.pageFont);

        lineHeight = game.getTextHeight();

         StringBuffer sB = new StringBuffer(text);
        GameFlow.replaceAll(sB, "<br>", "\n");
        text = sB.toString();

        textLayout.setText(text, width);
        // For a positive line height this is the same as more lines than fit: 14 lines with 10
        // visible make the text scrollable, starting at the top, so only the down arrow is on.
        if (lineHeight * textLayout.getLineCount() > lineHeight * visibleLineCount)
        {
            scrollable = true;
            canScrollUp = false;
            canScrollDown = true;
        }
        else
        {
            scrollable = false;
            canScrollUp = (canScrollDown = false);
        }
    }

    public final void setTextWithWidth(String text, int wrapWidth, int visibleLines)
    {
        visibleLineCount = visibleLines;

        if (textLayout == null)
            textLayout = new TextLayout(game);
        else
            textLayout.clear();

        game.setGlyphs(GameState.textFont);

        lineHeight = game.getTextHeight();
         StringBuffer sB = new StringBuffer(text);
        GameFlow.replaceAll(sB, "<br>", "\n");
        text = sB.toString();

        textLayout.setText(text, wrapWidth);
        if (lineHeight * textLayout.getLineCount() > lineHeight * visibleLineCount)
        {
            scrollable = true;
            canScrollUp = false;
            canScrollDown = true;
        }
        else
        {
            scrollable = false;
            canScrollUp = (canScrollDown = false);
        }
    }

    public final void setTextFromKey(int key, int wrapWidth, int visibleLines)
    {
        visibleLineCount = visibleLines;

        if (textLayout == null)
            textLayout = new TextLayout(game);
        else
            textLayout.clear();

        game.setGlyphs(GameState.textFont);

        lineHeight = game.getTextHeight();
         StringBuffer sB = new StringBuffer(game.getString(key));
        GameFlow.replaceAll(sB, "<br>", "\n");
        // Same as setTextWithWidth, but the text comes from the string table by key.
        textLayout.setText(sB.toString(), wrapWidth);
        if (lineHeight * textLayout.getLineCount() > lineHeight * visibleLineCount)
        {
            scrollable = true;
            canScrollUp = false;
            canScrollDown = true;
        }
        else
        {
            scrollable = false;
            canScrollUp = (canScrollDown = false);
        }
    }

    /**
     * Scrolling up adds one line height and stops at 0; scrolling down subtracts one and stops at
     * minus lineHeight times the hidden line count. With lineHeight 12, 14 lines and 10 visible,
     * the floor is -48, reached after four down steps, which turns off the down arrow.
     */
    public final void scroll(boolean up)
    {
        if (!scrollable)
            return;
        if (up)
        {
            scrollOffset += lineHeight;
            if (scrollOffset >= 0)
            {
                scrollOffset = 0;
                canScrollDown = true;
                canScrollUp = false;
            }
            else
            {
                canScrollUp = (canScrollDown = true);
            }
        }
        else
        {
            scrollOffset -= lineHeight;
            if (scrollOffset <= -(lineHeight * (textLayout.getLineCount() - visibleLineCount)))
            {
                canScrollDown = false;
                canScrollUp = true;
                scrollOffset = -(lineHeight * (textLayout.getLineCount() - visibleLineCount));
            }
            else
            {
                canScrollUp = (canScrollDown = true);
            }
        }
    }

    public final void paintClipped(Graphics g, int x, int centerY, int clipWidth, int clipHeight, int anchor)
    {
         int  top;

        // at most three lines are centred around centerY
        if (textLayout.getLineCount() < 3)
        {
            // Uses the current font's height rather than the stored lineHeight. With 2 lines of
            // height 12, top is 12 above centerY; with 3 or more lines, top is one and a half
            // lines above it.
            top = centerY - (game.getTextHeight() * textLayout.getLineCount() >> 1);
            g.setClip(x, top, clipWidth, clipHeight);
            textLayout.draw(g, x, top + scrollOffset, anchor);
        }
        else
        {
            top = centerY - (3*game.getTextHeight() >> 1);
            g.setClip(x, top, clipWidth, clipHeight);
            textLayout.draw(g, x, top + scrollOffset, anchor);
        }
        if (scrollable)
        {
            if (canScrollUp)
                paintArrow(g, 0, x + (clipWidth >> 1), top, true);
            if (canScrollDown)
                paintArrow(g, 1, x + (clipWidth >> 1), top + clipHeight, false);
        }
    }

	/**
	 * Each arrow's right edge sits at x. The up arrow is placed two sprite heights above y and the
	 * down arrow one sprite height below y, and the clip is narrowed to the arrow's box before
	 * drawing.
	 */
	private void paintArrow(Graphics g, int index, int x, int y, boolean up) {
		if(up) {
			g.setClip(x - arrowSprites[index].getTransformedWidth(0), y - (arrowSprites[index].getTransformedHeight(0) << 1), arrowSprites[index].getTransformedWidth(0), arrowSprites[index].getTransformedHeight(0));
			arrowSprites[index].draw(g, x - arrowSprites[index].getTransformedWidth(0), y - (arrowSprites[index].getTransformedHeight(0) << 1), 0);
			return;
		}
		g.setClip(x - arrowSprites[index].getTransformedWidth(0), y + arrowSprites[index].getTransformedHeight(0), arrowSprites[index].getTransformedWidth(0), arrowSprites[index].getTransformedHeight(0));
		arrowSprites[index].draw(g, x - arrowSprites[index].getTransformedWidth(0), y + arrowSprites[index].getTransformedHeight(0), 0);
	}
}
