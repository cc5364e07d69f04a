/*
 * Draws single characters from one image sheet split into a grid of equal cells. A character's
 * offset from firstChar picks its cell, counted row by row. Clipping plus a shifted drawImage then
 * expose just that cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image sheet;
	private int[] charWidths;
	private int firstChar;
	private int lastChar;
	private int columns;
	private int cellWidth;
	public int cellHeight;

	public int glyphIndex;
	public int glyphRow;
	public int glyphCol;

	public BitmapFont(Image img, final int[] widths, int firstCh, int lastCh, int rows, int cols) {
		sheet = img;
		firstChar = firstCh;
		lastChar = lastCh;
		columns = cols;
		charWidths = widths;

		cellWidth = sheet.getWidth() / cols;
		cellHeight = sheet.getHeight() / rows;
	}

	public final boolean hasGlyph(char ch) {
		if (ch >= firstChar && ch <= lastChar) {
			return true;
		}
		return false;
	}

	public final int glyphWidth(char ch) {
		if (ch < firstChar || ch > lastChar) {
			// Characters outside the range advance by half a cell width.
			return cellWidth >>> 1;
		}

		return charWidths[ch - firstChar];
	}

	public final void drawChar(Graphics g, int x, int y, char ch) {
		if (ch < firstChar || ch > lastChar) {
			return;
		}

		glyphIndex = ch - firstChar;

		// With firstChar 32 and 16 columns, 'A' (65) is index 33, which is row 2, column 1.
		glyphRow = glyphIndex / columns;
		glyphCol = glyphIndex % columns;

		// clip glyph to its width
		g.clipRect(x, y, glyphWidth(ch), cellHeight);

		// draw glyph
		g.drawImage(sheet, x - glyphCol * cellWidth, y - glyphRow * cellHeight, Graphics.TOP | Graphics.LEFT);
	}
}
