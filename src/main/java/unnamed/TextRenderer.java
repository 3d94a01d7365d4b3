/*
 * Measures and draws text with either a system Font or bitmap glyphs taken from SpriteFrames.
 * setGlyphs rewrites the frames once into a codepoint-sorted table that findGlyph binary-searches.
 * measureWidth and drawText move a pen by each glyph's boundsRight, or by a fallback advance for
 * missing characters. Reserved fields hold the set's metrics: line height in
 * glyphs[0].boundsBottom, baseline in glyphs[1].boundsBottom and the missing-glyph advance in
 * glyphs[2].boundsBottom.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private static byte[] styleTable;
	
	public static StringBuffer numberBuffer;
	
	public static char[] charBuffer;
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	private int styleIndex = 1;
	
	private boolean colorEnabled = true;
	
	private int color;
	
	/** Sprite frames that serve as individual glyphs (sorted by codepoint), or null if using font. */
	private SpriteFrame[] glyphs;
	
	private int transform;
	
	public TextRenderer()
	{
	}
	
	/**
	 * Glyph renderers share the other's frames and transform. Font renderers keep the default font
	 * and copy the colour masked to 24-bit RGB.
	 */
	public TextRenderer(TextRenderer other)
	{
		if (other.glyphs != null)
		{
			setGlyphs(other.glyphs);
			transform = other.transform;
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
				// Each byte packs a Font face (0x60), style (bits 0-2) and size (0x18). Indices 0
				// to 2 are small, medium and large plain, and 3 to 5 the same sizes in bold.
				styleTable = new byte[] {0x08, 0x00, 0x10, 0x09, 0x01, 0x11};
			}
			
			style = styleTable[style];
			font = Font.getFont(style & 0x60, style & 7, style & 0x18);
			
			if (font == null)
			{
				int requestedFace = style & 0x60;
				
				// Tries the other faces among system (0), monospace (32) and proportional (64).
				for (int f = 0; f <= 64; f += 32)
				{
					if (f != requestedFace)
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
	
	public final void setGlyphs(SpriteFrame[] glyphs)
	{
		// 255 marks frames not yet decoded; clearing it makes later calls on the same array skip
		// decoding.
		if ((this.glyphs = glyphs) != null && glyphs[3].boundsBottom == 255)
		{
			glyphs[3].boundsBottom = 0;
			short codepoint = 0;
			
			for (int i = 0; i < glyphs.length; ++i)
			{
				SpriteFrame frame = glyphs[i];
				// Codepoints are delta-encoded, high byte in offsetX and low in offsetY: deltas
				// (0,65) then (0,1) give 65 then 66. The draw offsets move in from boundsLeft and
				// boundsTop, and boundsLeft keeps the codepoint.
				codepoint += (frame.offsetX << 8) + (frame.offsetY & 255);
				frame.offsetX = frame.boundsLeft;
				frame.offsetY = frame.boundsTop;
				frame.boundsLeft = codepoint;
			}
		}
	}
	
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
		return glyphs != null ? glyphs[0].boundsBottom : font != null ? font.getHeight() : 0;
	}
	
	public final int measureWidth(char[] buffer, int offset, int length)
	{
		if (glyphs != null)
		{
			int x = 0;
			
			// The loop runs while offset < length, so length works as an end index here.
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
		int transform = glyphs != null ? this.transform : 0;
		boolean transpose = SpriteFrame.isTransposed(transform);
		// Transforms 3 and 6 run the pen backwards, and transposed ones advance along y.
		boolean inverse = transform == 3 || transform == 6;
		
		int previousColor, shift;
		
		// A BASELINE or BOTTOM anchor moves y up by that distance.
		if ((flags & Graphics.BASELINE) != 0)
		{
			shift = glyphs != null ? glyphs[1].boundsBottom : font != null ? font.getBaselinePosition() : 0;
			previousColor = 0;
		}
		else if ((flags & Graphics.BOTTOM) != 0)
		{
			shift = getHeight();
			previousColor = 0;
		}
		else
		{
			shift = previousColor = 0;
		}
		
		if (transform == 3)
		{
			y += shift;
		}
		else if (transform == 5)
		{
			x += shift;
		}
		else if (transform == 6)
		{
			x -= shift;
		}
		else
		{
			y -= shift;
		}
		
		// HCENTER halves the width to center it and RIGHT shifts by the full width. For example,
		// width 41 centered gives 20, or -21 in inverse directions.
		if ((flags & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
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
				shift = 0;
				
				for (int i = 0; i < length; i++)
				{
					if ((frame = findGlyph(buffer[i])) != null)
					{
						// The extent ends at the last found glyph's ink: A (offsetX 1, width 5,
						// advance 7) then B (offsetX 0, width 6) gives 7 + 6 = 13.
						shift = advance + (frame.offsetX + frame.width);
						advance += frame.boundsRight;
					}
					else
					{
						advance += glyphs[2].boundsBottom;
					}
				}
				
				if (lead < 0)
				{
					shift -= lead;
				}
			}
			else
			{
				shift = measureWidth(buffer, 0, length);
			}
			
			if (inverse)
			{
				shift = -(shift >> (flags & 1)) - (shift & flags & 1);
			}
			else
			{
				shift = shift >> (flags & 1);
			}
			
			if (transpose)
			{
				y -= shift;
			}
			else
			{
				x -= shift;
			}
		}
		
		if (glyphs != null)
		{
			// Each glyph is drawn at the pen, which then moves by its advance, negated for the
			// reversed transforms.
			while (offset < length)
			{
				SpriteFrame frame = findGlyph(buffer[offset++]);
				
				if (frame != null)
				{
					frame.draw(g, x, y, transform);
					shift = frame.boundsRight;
				}
				else
				{
					shift = glyphs[2].boundsBottom;
				}
				
				if (inverse)
				{
					shift = -shift;
				}
				
				if (transpose)
				{
					y += shift;
				}
				else
				{
					x += shift;
				}
			}
		}
		else if (length != 0 && font != null)
		{
			// Font and colour change only when they differ, and the old colour is restored.
			// TOP|LEFT is used because anchors were already applied to x and y.
			if (g.getFont() != font)
			{
				g.setFont(font);
			}
			
			if (colorEnabled && (previousColor = g.getColor() & 16777215) != color)
			{
				g.setColor(color);
			}
			
			g.drawChars(buffer, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
			
			if (colorEnabled && previousColor != color)
			{
				g.setColor(previousColor);
			}
		}
	}
	
	public static void ensureCharBuffer(int minSize)
	{
		if (charBuffer == null || charBuffer.length < minSize)
		{
			// Grows without copying, so the earlier contents are lost.
			charBuffer = new char[minSize];
		}
	}
	
	public static void loadChars(String src, int index, int length)
	{
		// Overwrites the start of the shared buffer.
		ensureCharBuffer(length);
		src.getChars(index, index + length, charBuffer, 0);
	}
}
