/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves:
 * only the member that the game calls. It hands out a DirectGraphics that draws on a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/** Returns a DirectGraphics that draws on the given Graphics. */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
