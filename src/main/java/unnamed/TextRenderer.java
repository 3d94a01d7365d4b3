package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private static byte[] styleTable;
	
	public static StringBuffer numberBuffer;
	
	public static char[] charBuffer;
	
	private Font font = Font.getFont(0, 0, 0);
	
	private int styleIndex = 1;
	
	private boolean colorEnabled = true;
	
	private int color;
	
	/** Sprite frames that serve as individual glyphs (sorted by codepoint), or null if using font. */
	private SpriteFrame[] glyphs;
	
	private int alignment;
	
	public TextRenderer()
	{
	}
	
	public TextRenderer(TextRenderer other)
	{
		if (other.glyphs != null)
		{
			setGlyphs(other.glyphs);
			alignment = other.alignment;
		}
		else
		{
			setStyle(styleIndex);
			
			if (other.colorEnabled)
			{
				color = other.color & 16777215;
				colorEnabled = true;
			}
		}
	}
	
	private void setStyle(int style)
	{
		glyphs = null;
		
		if (styleIndex != style)
		{
			styleIndex = style;
			
			if (styleTable == null)
			{
				// Each byte packs face (0x60), style (0x07) and size (0x18) for Font.getFont.
				styleTable = new byte[] {0x08, 0x00, 0x10, 0x09, 0x01, 0x11};
			}
			
			style = styleTable[style];
			font = Font.getFont(style & 0x60, style & 7, style & 0x18);
			
			if (font == null)
			{
				// Try the other faces (0, 32, 64) with the same style and size; font stays null if
				// none exists.
				int af = style & 0x60;
				
				for (int f = 0; f <= 64; f += 32)
				{
					if (f != af)
					{
						font = Font.getFont(f, style & 7, style & 0x18);
						
						if (font != null)
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * A boundsBottom of 255 on glyphs[3] marks a set that has not been converted. It is reset to
	 * 0, so the conversion runs only once per array. At least four frames are required.
	 */
	public final void setGlyphs(SpriteFrame[] glyphs)
	{
		if ((this.glyphs = glyphs) != null && glyphs[3].boundsBottom == 255)
		{
			glyphs[3].boundsBottom = 0;
			short depth = 0;
			
			for (int i = 0; i < glyphs.length; ++i)
			{
				SpriteFrame frame = glyphs[i];
				// offsetX and offsetY hold a codepoint delta (high byte, low byte) added to a
				// running total. For example, deltas 65 then 1 give codepoints 65 and 66, stored
				// in boundsLeft.
				depth += (frame.offsetX << 8) + (frame.offsetY & 255);
				frame.offsetX = frame.boundsLeft;
				frame.offsetY = frame.boundsTop;
				frame.boundsLeft = depth;
			}
		}
	}
	
	/**
	 * Binary search on boundsLeft, which must be ascending. Returns null for characters without a
	 * glyph.
	 */
	private SpriteFrame findGlyph(char c)
	{
		if (glyphs != null)
		{
			int l = 0, h = glyphs.length - 1, m;
			char r;
			
			while (l <= h)
			{
				r = (char) glyphs[m = l + h >> 1].boundsLeft;
				
				if (r < c)
				{
					l = m + 1;
				}
				else if (r > c)
				{
					h = m - 1;
				}
				else
				{
					return glyphs[m];
				}
			}
		}
		
		return null;
	}
	
	public final int getHeight()
	{
		// Glyph sets keep metrics in fixed slots: [0] height, [1] baseline, [2] advance of a
		// missing character.
		return glyphs != null ? glyphs[0].boundsBottom : font != null ? font.getHeight() : 0;
	}
	
	public final int measureWidth(char[] buffer, int offset, int length)
	{
		if (glyphs != null)
		{
			int x = 0;
			
			while (offset < length)
			{
				SpriteFrame frame = findGlyph(buffer[offset++]);
				x += frame != null ? frame.boundsRight : glyphs[2].boundsBottom;
			}
			
			return x;
		}
		else
		{
			return length != 0 && font != null ? font.charsWidth(buffer, 0, length) : 0;
		}
	}
	
	public final void drawText(Graphics g, char[] buffer, int offset, int length, int x, int y, int flags)
	{
		int alignment = glyphs != null ? this.alignment : 0;
		boolean transpose = SpriteFrame.isTransposed(alignment);
		boolean inverse = alignment == 3 || alignment == 6;
		
		int paddingX, paddingY;
		
		// Flag 64 anchors at the baseline and flag 32 at the bottom, so y is moved up by that
		// distance.
		if ((flags & 64) != 0)
		{
			paddingY = glyphs != null ? glyphs[1].boundsBottom : font != null ? font.getBaselinePosition() : 0;
			paddingX = 0;
		}
		else if ((flags & 32) != 0)
		{
			paddingY = getHeight();
			paddingX = 0;
		}
		else
		{
			paddingY = paddingX = 0;
		}
		
		if (alignment == 3)
		{
			y += paddingY;
		}
		else if (alignment == 5)
		{
			x += paddingY;
		}
		else if (alignment == 6)
		{
			x -= paddingY;
		}
		else
		{
			y -= paddingY;
		}
		
		// Flag 1 halves the width to center it and flag 8 shifts by the full width. For example,
		// width 41 centered gives 20, or -21 in inverse directions.
		if ((flags & 9) != 0)
		{
			// Leading offset of the first glyph; a negative one widens the visible extent
			short lead = 0;
			SpriteFrame frame;
			
			if (glyphs != null && 0 < buffer.length && (frame = findGlyph(buffer[0])) != null)
			{
				lead = frame.offsetX;
			}
			
			if (glyphs != null)
			{
				// Visible extent: right edge of the last drawn glyph
				int advance = 0;
				paddingY = 0;
				
				for (int i = 0; i < length; i++)
				{
					if ((frame = findGlyph(buffer[i])) != null)
					{
						paddingY = advance + (frame.offsetX + frame.width);
						advance += frame.boundsRight;
					}
					else
					{
						advance += glyphs[2].boundsBottom;
					}
				}
				
				if (lead < 0)
				{
					paddingY -= lead;
				}
			}
			else
			{
				paddingY = measureWidth(buffer, 0, length);
			}
			
			if (inverse)
			{
				paddingY = -(paddingY >> (flags & 1)) - (paddingY & flags & 1);
			}
			else
			{
				paddingY = paddingY >> (flags & 1);
			}
			
			if (transpose)
			{
				y -= paddingY;
			}
			else
			{
				x -= paddingY;
			}
		}
		
		if (glyphs != null)
		{
			while (offset < length)
			{
				SpriteFrame frame = findGlyph(buffer[offset++]);
				
				if (frame != null)
				{
					frame.draw(g, x, y, alignment);
					paddingY = frame.boundsRight;
				}
				else
				{
					paddingY = glyphs[2].boundsBottom;
				}
				
				if (inverse)
				{
					paddingY = -paddingY;
				}
				
				if (transpose)
				{
					y += paddingY;
				}
				else
				{
					x += paddingY;
				}
			}
		}
		else if (length != 0 && font != null)
		{
			if (g.getFont() != font)
			{
				g.setFont(font);
			}
			
			// The previous color is kept so it can be restored after drawing.
			if (colorEnabled && (paddingX = g.getColor() & 16777215) != color)
			{
				g.setColor(color);
			}
			
			g.drawChars(buffer, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
			
			if (colorEnabled && paddingX != color)
			{
				g.setColor(paddingX);
			}
		}
	}
	
	/**
	 * Only grows; existing contents are not preserved.
	 */
	public static void ensureCharBuffer(int minSize)
	{
		if (charBuffer == null || charBuffer.length < minSize)
		{
			charBuffer = new char[minSize];
		}
	}
	
	public static void loadChars(String src, int index, int length)
	{
		ensureCharBuffer(length);
		src.getChars(index, index + length, charBuffer, 0);
	}
}
