package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws wrapped text with a phone font in one colour.
 */
public final class FontRenderer
{
	/** The pixel height of a line. */
	public int lineHeight;
	
	/** The gap between two lines in pixels. */
	public int lineSpacing = 1;
	
	/** The cell the info box is measured in: it must keep that box 14 cells wide on the screen. */
	public int size;
	
	private Font font;
	private int color;
	
	public FontRenderer(Font aFont, int aColor)
	{
		font = aFont;
		color = aColor;
		lineHeight = font.getHeight();
		size = Math.min(11, lineHeight);
	}
	
	/**
	 * Breaks the text into lines that fit the width, at spaces and at line breaks.
	 * 
	 * @return Each line's first and last (inclusive) index into the text.
	 */
	public short[][] wrap(char[] aText, int aWidth)
	{
		Vector found = new Vector();
		int start = 0;
		int lastSpace = -1;
		for (int u = 0; u <= aText.length; u++)
		{
			if (u == aText.length || aText[u] == '\n')
			{
				found.addElement(new short[] { (short)start, (short)(u - 1) });
				start = u + 1;
				lastSpace = -1;
			} else if (font.charsWidth(aText, start, u - start + 1) > aWidth && u > start)
			{
				// break at the last space of the line, or inside a word that is too long
				int end = lastSpace > start ? lastSpace : u;
				found.addElement(new short[] { (short)start, (short)(end - 1) });
				start = lastSpace > start ? lastSpace + 1 : u;
				lastSpace = aText[u] == ' ' ? u : -1;
			} else if (aText[u] == ' ')
			{
				lastSpace = u;
			}
		}
		short[][] ret = new short[found.size()][];
		found.copyInto(ret);
		return ret;
	}
	
	/**
	 * Wraps the text to the width and draws it inside the box: anchor 3 centres it both ways,
	 * 17 centres it across from the top.
	 */
	public void drawText(Graphics aGraphics, char[] aText, int aX, int aY, int aW, int aH, int aAnchor)
	{
		short[][] found = wrap(aText, aW);
		if ((aAnchor & Graphics.VCENTER) != 0)
			aY += (aH - ((lineHeight + lineSpacing) * found.length - lineSpacing)) >> 1;
		drawWrapped(aGraphics, aText, found, aX, aY, aW, aAnchor, 0, found.length);
	}
	
	public void drawText(Graphics aGraphics, String aText, int aX, int aY, int aW, int aH, int aAnchor)
	{
		drawText(aGraphics, aText.toCharArray(), aX, aY, aW, aH, aAnchor);
	}
	
	/**
	 * Draws the wrapped lines from aFirst on, aCount of them where they exist, from aY down;
	 * centred in the width for anchor 1.
	 */
	public void drawWrapped(Graphics aGraphics, char[] aText, short[][] aLines, int aX, int aY, int aW,
		int aAnchor, int aFirst, int aCount)
	{
		aGraphics.setFont(font);
		aGraphics.setColor(color);
		for (int u = Math.max(0, aFirst); u < aFirst + aCount && u < aLines.length; u++)
		{
			int length = aLines[u][1] - aLines[u][0] + 1;
			int y = aY + (u - aFirst) * (lineHeight + lineSpacing);
			if ((aAnchor & Graphics.HCENTER) != 0)
				aGraphics.drawChars(aText, aLines[u][0], length, aX + (aW >> 1), y, Graphics.HCENTER | Graphics.TOP);
			else
				aGraphics.drawChars(aText, aLines[u][0], length, aX, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
