/*
 * Stand-in for the phone maker's DirectGraphics (com.nokia.mid.ui), which no registry serves:
 * only drawPixels, for pixels of format 4444 (ARGB, 4 bits each), drawn inside the clip through
 * Graphics.drawRGB, mirrored left-right for manipulation 8192 (FLIP_HORIZONTAL).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
		int width, int height, int manipulation, int format)
	{
		// only the part inside the clip is drawn
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (right <= left || bottom <= top)
			return;
		int[] rgb = new int[(right - left) * (bottom - top)];
		int i = 0;
		for (int row = top - y; row < bottom - y; row++)
			for (int col = left - x; col < right - x; col++)
			{
				int p = pixels[offset + row * scanlength + (manipulation == 8192 ? width - 1 - col : col)];
				// widen each 4-bit channel to 8 bits
				int argb = (p & 0xf000) << 12 | (p & 0x0f00) << 8 | (p & 0x00f0) << 4 | (p & 0x000f);
				rgb[i++] = argb | argb << 4;
			}
		graphics.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, transparency);
	}
}
