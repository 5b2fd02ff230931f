package game;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	// fields
	
	/** The game this renderer is running in. */
	public Engine owner;

	/** Action to perform, 0 is null, 1 is ok/continue, 2 is cancel. */
	public int action = 0;
	
	/** The renderer mode: 0 to 2 show text, 3 reads keyboard input, 4 shows the entry list. */
	public int mode = 0;
	
	/** The panel layout: 0 full screen, 1 and 2 below the title, 3 an info box, 4 text with icons. */
	public int kind = 0;
	
	/** The font used for the text. */
	public FontRenderer font;
	
	/** The text to be displayed. */
	public char[] text = new char[0];
	
	/** The wrapped lines as start and end indices into the text. */
	public short[][] lines;
	
	/** Contains hint texts to be displayed when available. */
	public char[] hint = new char[0];
	
	public int marginX = 0;
	public int originY = 0;
	
	/** The width of the panel who's dimensions will be displayed. */
	public int panelWidth = 0;
	/** The height of the panel who's dimensions will be displayed. */
	public int panelHeight = 0;
	/** The top edge used for the up arrow. */
	public int topY = 0;
	/** The bottom edge used for the down arrow. */
	public int bottomY = 0;
	/** The width of the scroll arrows in pixels. */
	public int arrowWidth = 0;
	/** The number of rows in the scroll arrows. */
	public int arrowRows = 0;
	
	public int contentX = 0;
	public int contentY = 0;
	public int contentWidth = 0;
	public int contentHeight = 0;
	
	public int hintY = 0;
	
	/** The scroll direction of the last key: 1 up, 2 down, 3 list up, 4 list down, -1 none. */
	public int pressedKey = -1;
	
	/** Wether the text is larger than the space available to display it in. */
	public boolean scrollable = false;
	
	public static boolean showEllipsis = false;
	
	/** The scroll offset in pixels. */
	public int scrollOffset = 0;
	
	/** the number of rows visible on the screen. */
	public int visibleRows = 0;
	
	/** The footer and key flags. */
	public int flags;
	
	public int maxScroll;
	public int scrollPos;
	public int rowHeight;
	public int visibleItems;
	
	public CachedSprite iconSet;
	public int[] iconIds;
	public int[] iconOffsets;
	public int iconWidth;
	
		/**
	 * Initializes a text renderer.
	 * 
	 * @param aMode The renderer mode.
	 * @param aKind The panel layout.
	 * @param aStringToShow The string to show.
	 */
	private TextRenderer (int aMode, int aKind, char[] aStringToShow, char[] aHint, FontRenderer aFont, Engine aGame,
		int aFlags)
	{
		mode = aMode;
		kind = aKind;
		
		text = aStringToShow;
		hint= aHint;
		
		flags = (byte)aFlags;
		
		font = aFont;
		
		owner = aGame;
		
		// set the positions
		switch (kind)
		{
			case 3:
				marginX = 88-(Engine.fontInfo.size*7);
				originY = 104-(Engine.fontInfo.size*6);
			break;
			case 2:
			case 1:
			case 4:
				marginX = 0;
				originY = 13;
			break;
			case 0:
				marginX = 0;
				originY = 0;
			break;
		}
		
		// initialize rectangle positions etc.
		/// the outer rectangle dimensions
		panelWidth = 176-(marginX*2);
		panelHeight = 208-originY-20;
		
		topY = originY+2;
		bottomY = (originY+panelHeight-2);
		
		arrowRows = 5;
		arrowWidth = arrowRows*2;
		// the content
		contentX = marginX + 2;
		contentY = topY+2+arrowRows;
		contentWidth = panelWidth-4;
		contentHeight = (panelHeight-4-(arrowRows*2))-4;
		
		if (kind == 4)
			initIcons();
		
		lines = font.wrap(text,contentWidth);
		
		// override the infobox stuff
		if (kind == 3)
		{
			// the info box is sized by the font
			contentWidth = Engine.fontInfo.size*7*2 + 2*2;
			
			if (lines.length > 7) contentHeight = Engine.fontInfo.size*8 + 2*2;
			else contentHeight = Engine.fontInfo.size*(lines.length+2) + 2*2;
				
			bottomY = contentY + contentHeight + 8 /* to fully cover the area */ + 1 /* lineout should fit */;
		}
		
		int textBlockHeight = (((font.lineHeight+font.lineSpacing)*lines.length)-font.lineSpacing);
		
		pressedKey = -1;
		if (textBlockHeight > contentHeight) scrollable = true;
		
		// the list always scrolls
		if (mode == 4) scrollable = true;
		
		visibleRows = contentHeight / (font.lineHeight+font.lineSpacing);
		
		// aligning the y-position of the text block
		switch (aKind)
		{
			case 2:
				contentY+=((contentHeight-textBlockHeight-16-8)>>1);
				hintY = contentY+textBlockHeight+8;
			break;
			case 3:
				int minTextHeight = (((font.lineHeight+font.lineSpacing)*7)-font.lineSpacing);
				contentY = originY-((contentHeight-minTextHeight-16-8)>>1);
				bottomY = contentY + contentHeight + 16;
			break;
		}
	}
	
	/**
	 * Paints the text to the screen.
	 */
	public final void paint(Graphics aGraphics)
	{
		aGraphics.setClip(0,0,176,208);
		if (kind == 0)
		{
			aGraphics.setColor(0x000000);
			aGraphics.fillRect(0,0,176,208);
		} else if (kind == 3)
		{
			aGraphics.setColor(Engine.colors[Engine.colorIndex[Engine.levelIndex]]);
			aGraphics.fillRect(contentX-2,contentY-4,contentWidth+4,contentHeight+8);
			
			aGraphics.setColor(0);
			// do actual line
			aGraphics.drawRect(contentX-2-1,contentY-4,contentWidth+4+1,contentHeight+8+1);
		} else Engine.drawBackground(aGraphics);
		
		if (kind == 4) paintIcons(aGraphics);
		
		if (hint != null && hint.equals("") == false)
		{
			Engine.hintFont.drawText(aGraphics, hint, 0,3, 176, 10,
				3);
		}
		
		// paint the actual content
		aGraphics.setClip(
		contentX-2-1,contentY-4,contentWidth+4+1,contentHeight+8+1);
		
		switch (mode)
		{
			case 1:
			case 2:
			case 0:
				if (scrollable)
				{
					font.drawWrapped(aGraphics,text,lines,
						contentX,
						contentY - scrollOffset % (font.lineHeight + font.lineSpacing),
						contentWidth,1,
						scrollOffset/(font.lineHeight + font.lineSpacing), visibleRows+1);
				}
				else
				{
					font.drawText(aGraphics,text,
						contentX,contentY,contentWidth,contentHeight,
						3);
				}
			break;
			case 3:
					font.drawText(aGraphics,text,
						contentX,contentY,contentWidth,contentHeight,
						17);
			break;
			case 4:
				paintScrollList(aGraphics);
		
			break;
		}
		
		aGraphics.setClip(0,0,176,208);
				
		switch (mode)
		{
			case 3:
				aGraphics.setColor(0xffff00);
				aGraphics.drawRect(4,hintY-1,168,18);
				String cursor = "_";
				if (Engine.input.buffer.toString().length() > 7) cursor = "";
				
				font.drawText(aGraphics,Engine.input.buffer.toString()+cursor,
					4,hintY,168,16,
					3);
			break;
		}
		if (scrollable)
		{
			aGraphics.setColor(0xffff00);
			
			for (int u = 0; u < arrowRows; u++)
			{
				int rowWidth = arrowWidth-(u*2);
				int margin = (176-rowWidth)>>1;
				
				aGraphics.drawLine(
					margin,topY + arrowRows - (u+1),
					margin+rowWidth-1,topY + arrowRows - (u+1));
				
				aGraphics.drawLine(
					margin,bottomY - arrowRows + u,
					margin+rowWidth-1, bottomY - arrowRows + u);
			}
			
		}
		
		if ((mode != 2) && (kind != 3))
		{
			Engine.fillBackground(aGraphics,0x6600);
			Engine.drawFooter(aGraphics,flags);
		}
	}
	
	private void adjustScroll()
	{
		if (mode != 4) return;
		
		if (pressedKey == 3)
		{
			scrollPos--;
			if (scrollPos < 0) scrollPos = 0;
		}
		if (pressedKey == 4)
		{
			scrollPos++;
			if (scrollPos > maxScroll) scrollPos = maxScroll;
		}
	}
	
	private void prepareScroll()
	{
		rowHeight = (font.lineHeight+font.lineSpacing)+
			(font.lineHeight+font.lineSpacing) + 10;
		
		int numItems = Engine.entries.length;
		
		visibleItems = contentHeight / rowHeight;
		
		if (visibleItems < numItems)
		{
			scrollable = true;
		} else
		{
			scrollable = false;
			visibleItems = numItems;
		}
		
		maxScroll = (numItems-visibleItems)*rowHeight;
		if (Engine.entries[numItems-1].rank > 6)
			maxScroll += rowHeight;
	}
	
	private void paintScrollList(Graphics aGraphics)
	{
		int itemWidth = 176;
		
		prepareScroll();
		
		int startX = 0;
		int startY = 104-(((visibleItems)*rowHeight)>>1);
		
		if (scrollable == false)
			paintItems(aGraphics,startX,startY,itemWidth);
		else
		{
			aGraphics.setClip(0,startY,176,visibleItems*rowHeight);
			paintItems(aGraphics,startX,startY,itemWidth);	
			aGraphics.setClip(0,0,176,208);
		}
		aGraphics.setClip(0,0,176,208);
	}

	private void paintItems(Graphics aGraphics,int aStartX, int aStartY, int aItemWidth)
	{
		int numItems = Engine.entries.length;
		int leftMargin = font.lineHeight*5;
		
		for (int u = 0; u < numItems; u++)
		{
			if (Engine.ownRank == Engine.entries[u].rank)
				aGraphics.setColor(0x6600);
			else aGraphics.setColor(0x6699);
			aGraphics.fillRect(0,aStartY+(u*rowHeight)-scrollPos,
				176,rowHeight-5);
			
			aGraphics.setColor(0xff9900);
			aGraphics.drawRect(1,aStartY+(u*rowHeight)-scrollPos,
				174,rowHeight-5);
			
			if ((Engine.entries[u].rank > 6) && (showEllipsis))
			{
				aGraphics.setColor(0x6699);
				aGraphics.fillRect(0,aStartY+(u*rowHeight)-scrollPos,
				176,rowHeight-5);
				
				aGraphics.setColor(0xff9900);
				aGraphics.drawRect(1,aStartY+(u*rowHeight)-scrollPos,
					174,rowHeight-5);
				
				font.drawText(aGraphics,"...",
						aStartX,aStartY+(u*rowHeight)-scrollPos,
						aItemWidth,rowHeight,
						3);
							
				aGraphics.setColor(0x6600);
				aGraphics.fillRect(0,aStartY+((u+1)*rowHeight)-scrollPos,
					176,rowHeight-5);
				
				aGraphics.setColor(0xff9900);
				aGraphics.drawRect(1,aStartY+((u+1)*rowHeight)-scrollPos,
					174,rowHeight-5);

				font.drawText(aGraphics,
						Integer.toString(Engine.entries[u].rank),
						aStartX,aStartY+((u+1)*rowHeight)+5-scrollPos,
						leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].title,
						aStartX,aStartY+((u+1)*rowHeight)+
							(font.lineHeight+font.lineSpacing)+5-scrollPos,
						leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].description,
						aStartX+leftMargin,aStartY+((u+1)*rowHeight)+5-scrollPos,
						aItemWidth-leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].value+"",
						aStartX+leftMargin,aStartY+((u+1)*rowHeight)+
							5+(font.lineHeight+font.lineSpacing)-scrollPos,
						aItemWidth-leftMargin,1000,
						17);
			} else
			{
				font.drawText(aGraphics,
						Integer.toString(Engine.entries[u].rank),
						aStartX,aStartY+(u*rowHeight)+5-scrollPos,
						leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].title,
						aStartX,aStartY+(u*rowHeight)+
							(font.lineHeight+font.lineSpacing)+5-scrollPos,
						leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].description,
						aStartX+leftMargin,aStartY+(u*rowHeight)+5-scrollPos,
						aItemWidth-leftMargin,1000,
						17);
				
				font.drawText(aGraphics,
						Engine.entries[u].value+"",
						aStartX+leftMargin,aStartY+(u*rowHeight)+
							5+(font.lineHeight+font.lineSpacing)-scrollPos,
						aItemWidth-leftMargin,1000,
						17);
			} 
		}
	}
	
	/**
	 * Paints one sprite frame next to each line that held an alignment char.
	 */
	private void paintIcons(Graphics aGraphics)
	{
		if (iconSet == null) return;
		
		aGraphics.setClip(0,contentY+2,176,contentHeight-2-2+4);
		
		for (int u = 0; u < iconIds.length; u++)
		{
			CachedSprite cs = null;
			int spriteIndex = 0;
			
			switch (u)
			{
				case 0:
					cs = LevelObjects.iconSprites;
					spriteIndex = 10;
				break;
				case 1:
					cs = LevelObjects.iconSprites;
					spriteIndex = 7;
				break;
				case 2:
					cs = LevelObjects.iconSprites;
					spriteIndex = 8;
				break;
				case 3:
					cs = LevelObjects.iconSprites;
					spriteIndex = 4;
				break;
				case 4:
					cs = LevelObjects.labelSprites;
					spriteIndex = 4;
				break;
				case 5:
					cs = LevelObjects.labelSprites;
					spriteIndex = 2;
				break;
				case 6:
					cs = LevelObjects.labelSprites;
					spriteIndex = 1;
				break;
				case 7:
					cs = LevelObjects.labelSprites;
					spriteIndex = 6;
				break;
				case 8:
					cs = LevelObjects.iconSprites;
					spriteIndex = 1;
				break;
				default:
					continue;
			}
				cs.paint(aGraphics,spriteIndex,1,contentY +2 -(scrollPos>>8)+
					iconOffsets[u*2+1]-(iconSet.getHeight(iconIds[u])>>1)+((font.lineHeight>>1)+font.lineSpacing) - scrollOffset,(byte)0);
		}
		aGraphics.setClip(0,0,176,208);
	}

	
	/* user methods */

	/**
	 * Runs a panel until it is closed.
	 * 
	 * @param aMode The renderer mode.
	 * @param aKind The panel layout.
	 * @param aStringToShow The text to show.
	 * @param aHint The hint shown at the top, may be null.
	 * @param aFont The font to use.
	 * @param aGame The game to show the panel in.
	 * @param aFlags The footer and key flags.
	 * @return The chosen action.
	 */	
	public static int run(
		int aMode, int aKind, char[]aStringToShow, char[] aHint, 
		FontRenderer aFont,Engine aGame,int aFlags)
	{
		aGame.textRenderer = new TextRenderer(aMode, aKind, aStringToShow, aHint, aFont, aGame,
			aFlags);	
		aGame.textRenderer.loop();
		int ret = aGame.textRenderer.action;
		aGame.textRenderer = null;
		System.gc();
		
		return ret;
	}
	
	/**
	 * Shows a prompt and reads a line of keyboard input.
	 * 
	 * @return The text entered.
	 */
	public static String readInput(
		char[]aPrompt, char[] aHint, 
		FontRenderer aFont,Engine aGame,int aFlags,
		int aAllowedTypes)
	{
		Engine.input.setActive(true,
			aAllowedTypes);	
		if (Engine.input.buffer.length() > 0)
			Engine.input.buffer.delete(0,Engine.input.buffer.length());
		
		aGame.textRenderer = new TextRenderer(
			3, 2, aPrompt, aHint, aFont, aGame,
			4);
			
		aGame.textRenderer.loop();
		Engine.input.setActive(false,0);
		aGame.textRenderer = null;
		System.gc();
		String ret = Engine.input.buffer.toString();
		
		return ret;
	}
	
	/**
	 * Shows a message until the given thread has finished.
	 */
	public static void showAndWait(
		char[]aStringToShow, char[] aHint, FontRenderer aFont,Thread t,Engine aGame) throws Exception
	{
		aGame.textRenderer = new TextRenderer(2, 1, aStringToShow, aHint, aFont, aGame,
			0xffffffff);	
		// repaint now
		aGame.repaint();
		aGame.serviceRepaints();
		t.join();
		
		aGame.textRenderer = null;
		System.gc();
	}

	private void update()
	{
		if (scrollable)
		{
			if (pressedKey == 1)
			{
				scrollUp();
			} else if (pressedKey == 2)
			{
				scrollDown();
			}
			else if ((pressedKey == 4) || 
				(pressedKey == 3)) adjustScroll();
		}
		
		// update the buttons
		switch (mode)
		{
			case 3:
				if (Engine.input.buffer.length() == 0)
				{
					flags = 4;
				} else if (Engine.input.buffer.length() < 3)
				{
					flags = 8;
				} else if (Engine.input.buffer.length() >= 3)
				{
					flags = 9;
				}
			break;
		}
	}
	
	private void initIcons()
	{
		int[] ids = new int[] { 2,2,2,2,   2,2, 2,   2,   0  };
		
		int[] offsets = new int[] { 0,0,0,0,0,0,0,0,0 };
		
		char alignChar = '$';
		int tmpCount = 0;
		
		int[] charIndices = new int[ids.length];
		
		iconIds = ids;
		iconOffsets = new int[ids.length*2];
		iconSet = LevelObjects.labelSprites;
		
		iconWidth = 0;
		for (int u = 0; u < ids.length; u++)
		{
			if ((iconSet.getWidth(ids[u]) > iconWidth) &&
				(offsets[u] >= 0))
				iconWidth = iconSet.getWidth(ids[u]);
		}
				
		contentX += iconWidth;
		contentWidth -= iconWidth;

		lines = font.wrap(text,contentWidth);

		// make the offsets applicable
		for (int u = 0; u < offsets.length; u++)
		{
			iconOffsets[u*2+0] = offsets[u];
		}
		
		// replace the alignment chars and remember their positions
		for (int u = 0; u < text.length; u++)
		{
			if (text[u] == alignChar)
			{
				charIndices[tmpCount] = u;
				tmpCount++;
				text[u] = ' ';
			 }
		}
		
		// align the icons with the lines holding the alignment chars
		int alignYOffset = 0;
		
		visibleRows = (contentHeight-2-2) / (font.lineSpacing+font.lineHeight);

		if (lines.length < visibleRows)
		{
			alignYOffset = ((visibleRows - lines.length) *
							(font.lineSpacing+font.lineHeight))>>1;
		}
		
		for (int u = 0; u < charIndices.length; u++)
		{
			for (int v = 0; v < lines.length; v++)
			{
				if ((charIndices[u] >= lines[v][0]) &&
					(charIndices[u] <= lines[v][1]))
				{
					iconOffsets[u*2+1] = v*
						(font.lineHeight+font.lineSpacing) + alignYOffset;
				}
			}
		}
	}

	private void handleKeys()
	{
		// abort if no input present just yet
		if (Engine.input == null) return;

		char k;
		
		while (Engine.input.pending)
		{
			pressedKey = -1;
			k = Engine.input.nextKey();

			switch (Engine.input.state)
			{
				case 0:
					switch (k)
					{
						// confirm
						case '\0':
						case '\u0002':
						case '5':
							switch (mode)
							{
								case 0:
								case 3:
								case 4:
									if ((flags & 1) == 1)
										running = false;
								break;
								case 1:
									action = 1;
									running = false;
								break;
							}
						break;
						
						// cancel
						case '\u0001':
							switch (mode)
							{
								case 0:
									if ((flags & 4) == 4)
										running = false; 
								break;
								case 1:
									action = 2;
									running = false;
								break;
								case 3:
									backspace();
								break;
							}
						break;
						
						// up
						case '\u0005':
						case '2':
							if (scrollable)
							{
								switch (mode)
								{
									case 4:
										pressedKey = 3;
										adjustScroll();
									break;
									default:
										pressedKey = 1;
										scrollUp();
									break;
								}
							}
						break;
						// down
						case '\u0006':
						case '8':
							switch (mode)
							{
								case 4:
									pressedKey = 4;
									adjustScroll();
								break;
								default:
									pressedKey = 2;
									scrollDown();
								break;
							}
						break;
						case '\t':
							backspace();
						break;
					}
				break;
				case 1:
					pressedKey = -1;
				break;
			}
		}
		Engine.input.state = -100;
	}
	
	private void backspace()
	{
		if (Engine.input.buffer.length() > 0)
			Engine.input.buffer.deleteCharAt(Engine.input.buffer.length()-1);
		else running = false;
	}
	
	private void scrollDown()
	{
		scrollOffset+=2;
		if (scrollOffset >= (lines.length-visibleRows)*(font.lineHeight+font.lineSpacing))
			scrollOffset = (lines.length-visibleRows)*(font.lineHeight+font.lineSpacing);
		if (scrollOffset < 0) scrollOffset = 0;
	}
	
	private void scrollUp()
	{
		scrollOffset-=2;
		if (scrollOffset < 0) scrollOffset = 0;
	}
	
	private boolean running;
	
	/**
	 * Starts running the mode.
	 */
	private void loop ()
	{
		Engine.input.reset();
		int stillLeft = 0;
		
		// initialize timing
		Engine.startTime = System.currentTimeMillis();
		Engine.elapsed = 0;
		
		running = true;
		
		while (running)
		{
			// update once per 50 ms that have passed
			Engine.redraw = false;
			stillLeft = (int)(Engine.elapsed + owner.pollElapsed());
			
			while ((Engine.elapsed = stillLeft) > 50 && running)
			{
				Engine.redraw = true;
				update();
				stillLeft = Engine.elapsed - 50;
			}
			// repaint if we had an update
			if (Engine.redraw)
			{
				owner.repaint();
				owner.serviceRepaints();
			}
			
			try
			{
				Thread.sleep(5L);
			} catch (InterruptedException e) {e.printStackTrace();}
			// now handle keys
			this.handleKeys();	
		}
		
		Engine.input.reset();
	}
}
