/*
 * Wraps a string into lines no wider than maxWidth and draws them. setText stores each line as a
 * start and length pair in lineData, and draw renders only the lines that fall inside the clip.
 * clear resets the layout to an empty state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	private AppCanvas canvas;
	private String text;
	private TextRenderer textRenderer;
	private short[] lineData;
	private char[] breakChars;
	private int fontHeight, maxWidth;
	private static final char[] BREAK_CHARS = new char[] { 32, 64, 45 };

	public TextLayout(AppCanvas canvas) {
		this.canvas = canvas;
		clear();
	}

	public final void draw(Graphics g, int x, int y, int alignment) {
		if (text != null) {
			// Alignment bit 1 moves x to the middle of maxWidth, and bit 8 moves it to the right
			// edge.
			if ((alignment & 1) == 1) {
				x += (maxWidth >> 1);
			} else if ((alignment & 8) == 8)
				x += maxWidth;
			int clipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			int fontHeight = this.fontHeight;
			int limit = clipY + clipHeight;
			int k = 0;
			// skip the lines above the clip area
			if (y < clipY) {
				// With y = -30, clipY = 0 and a font height of 12, two lines are skipped and
				// drawing starts at y = -6.
				int lineCount = (clipY - y) / fontHeight;
				y += lineCount * fontHeight;
				k = lineCount;
			}
			// k is doubled because lineData holds two shorts per line. Lines of zero length only
			// advance y.
			for (k <<= 1; k < lineData.length && y <= limit; k += 2) {
				short charIndex = lineData[k];
				short charLength;
				if ((charLength = lineData[k + 1]) > 0) {
					TextRenderer
							.loadChars(this.text, charIndex, charLength);
					textRenderer.drawText(g, TextRenderer.charBuffer, 0,
							charLength, x, y, alignment);
				}
				y += fontHeight;
			}
		}
	}

	/**
	 * Runs the same scan twice, first counting lines and then filling an array of that exact size.
	 * It returns the line count.
	 */
	public final int setText(String text, int maxWidth) {
		TextRenderer textRenderer = new TextRenderer(canvas
				.getTextRenderer());
		this.text = text;
		this.maxWidth = maxWidth;
		int n = text.length();
		this.textRenderer = textRenderer;
		fontHeight = this.textRenderer.getHeight();
		short[] lines = null;
		int end = 0;
		int skip = 0;
		// the first pass counts the lines, the second one stores them
		for (int cycle = 0; cycle < 2; cycle++) {
			int index = 0;
			int start = 0;

			while (start < n) {
				end = start;
				skip = 0;
				int breakLength = 1;
				for (int width = 0; width <= maxWidth && end < n; end++) {
					char next = text.charAt(end);
					// A space at the start of a line is dropped by moving start forward.
					if (start == end && next == ' ') {
						start++;
						if (++end >= n)
							break;
						next = text.charAt(end);
					}
					if (next == '\n' || next == '\r') {
						breakLength = 1;
						if (next == '\r' && end + 1 < n
								&& text.charAt(end + 1) == '\n')
							breakLength = 2;
						skip = 1;
						break;
					}
					TextRenderer.ensureCharBuffer(1);
					TextRenderer.charBuffer[0] = next;
					width += this.textRenderer.measureWidth(
							TextRenderer.charBuffer, 0, 1);
					if (width > maxWidth) {
						break;
					}
				}
				// On overflow, end is the first character that did not fit. The line is cut back
				// to the last break character after start, dropping it if it is a space and
				// keeping it otherwise.
				if (skip == 0 && end < n) {
					int sep = -1;
					for (int s = 0; s < breakChars.length; s++) {
						sep = Math.max(text.lastIndexOf(breakChars[s], end), sep);
					}
					if (sep != -1 && sep > start && sep < end) {
						end = sep;
						if (text.charAt(sep) == ' ')
							skip = 1;
						else {
							end++;
							skip = 0;
						}
					}
				}
				if (lines != null) {
					lines[index] = (short) start;
					lines[index + 1] = (short) (end - start);
				}
				index += 2;
				// The next line starts past the dropped space or line break.
				start = end + (skip != 0 ? breakLength : 0);
			}
			if (lines == null)
				lines = new short[index];
		}

		lineData = lines;
		return lineData.length >> 1;
	}

	public final int getLineCount() {
		return lineData.length >> 1;
	}

	public final int getWidth() {
		return maxWidth;
	}

	public final void clear() {
		text = null;
		fontHeight = maxWidth = 0;
		textRenderer = null;
		lineData = new short[0];
		breakChars = BREAK_CHARS;
	}
}
