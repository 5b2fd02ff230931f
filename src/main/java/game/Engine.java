package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.ninja2.Mid;

/**
 * The game's screen: loads everything, runs the menus, the panels, the levels and the online
 * ranking, and paints them.
 */
public final class Engine extends Canvas
{
	// text ids: the line numbers of the language files
	private static final int PLAY = 0, HELP = 1, ABOUT = 2, EXIT = 3, HELP_TEXT = 4, ABOUT_TEXT = 5,
		EXIT_QUESTION = 6, LEVEL = 7, LIVES = 8, GAME_OVER = 9, WELL_DONE = 10, ONLINE = 11,
		CONNECTING = 12, CONNECTION_FAILED = 13, NICKNAME = 14, RANKING = 15, LEVEL_DONE = 16,
		OK = 17, BACK = 18, DELETE = 19, TOKENS = 20, FLAGS = 21;
	
	/** The scene states: playing, sinking into the goal hatch, game over. */
	private static final int SCENE_PLAY = 0, SCENE_GOAL = 5, SCENE_OVER = 6;
	
	/** The menus, each item a text id; row 0 is the main menu. */
	public static short[][] menuRows = { { PLAY, HELP, ONLINE, ABOUT, EXIT } };
	
	/** False until mainLoop has loaded everything. */
	public static boolean ready = false;
	
	public static KeyInput input = new KeyInput();
	
	/** The open panel, painted over the scene. */
	public TextRenderer textRenderer;
	
	// the timing of the loops
	public static long startTime;
	public static int elapsed;
	public static boolean redraw;
	
	public static FontRenderer fontInfo;
	public static FontRenderer hintFont;
	
	/** The info box colours, by colorIndex of the level being played (levelIndex). */
	public static int[] colors = { 0x3366cc, 0x339933 };
	public static int[] colorIndex = { 0, 1 };
	public static int levelIndex = 0;
	
	/** The online ranking and the player's own position in it. */
	public static Entry[] entries;
	public static int ownRank;
	
	// the level being played
	public static byte[] tileMap;
	/** The kind of each tile index: 0 air, 1 ground, 2 goal hatch, 3 wall, 4 ice, 5 grip. */
	public static byte[] tileTypes = { 0, 1, 2, 3, 4, 5 };
	public static int mapWidth;
	public static int levelWidth;
	public static int cameraX = 0;
	public static int viewOffsetX = 0;
	public static int viewOffsetY = 16;
	public static int sceneState = SCENE_PLAY;
	public static long gameTime;
	public static boolean hudDirty = true;
	public static boolean keepMomentum = false;
	public static int[] objectTypes;
	public static int[][] objectShapes;
	public static int[] objectTileBase;
	
	// the keys
	public static boolean leftHeld, rightHeld, upHeld, downHeld, jumpPressed, firePressed;
	
	/** The items picked up in the game being played. */
	public static int itemsPicked;
	public static int pickSound = -1, doneSound = -1;
	
	private static String[] texts;
	private static Image background;
	private static CachedSprite tileSprites;
	static String hudText = "";
	private static boolean playing = false;
	
	// the menu being shown
	String[] menuItems;
	private String[] menuTitles;
	int menuIndex;
	private int menuFlags;
	
	public Engine()
	{
		setFullScreenMode(true);
	}
	
	/**
	 * Loads everything, asks for the language once, then runs the main menu until exit.
	 */
	public void mainLoop()
	{
		fontInfo = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff);
		hintFont = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffff00);
		PlayerController.loadSprite();
		LevelObjects.loadSprites();
		tileSprites = LevelObjects.load("tiles.aej");
		SoundPlayer.getInstance();
		pickSound = SoundPlayer.load("pick.mid");
		doneSound = SoundPlayer.load("done.mid");
		NetworkSession.loadStats();
		ResourceLoader.getInstance().clearCache();
		ready = true;
		if (Mid.countryIndex == -1)
		{
			Mid.countryIndex = runMenu(Mid.languageLabels, Mid.languageKeys, 0);
			Mid.saveSettings();
		}
		loadTexts(Mid.languageCodes[Mid.countryIndex]);
		String[] items = new String[menuRows[0].length];
		for (int u = 0; u < items.length; u++)
			items[u] = texts[menuRows[0][u]];
		while (true)
		{
			switch (menuRows[0][runMenu(items, null, 1)])
			{
				case PLAY:
					play();
				break;
				case HELP:
					TextRenderer.run(0, 4, text(HELP_TEXT), text(HELP), fontInfo, this, 5);
				break;
				case ONLINE:
					online();
				break;
				case ABOUT:
					TextRenderer.run(0, 0, (texts[ABOUT_TEXT] + " " + Mid.version).toCharArray(), text(ABOUT), fontInfo, this, 5);
				break;
				case EXIT:
					if (TextRenderer.run(1, 1, text(EXIT_QUESTION), text(EXIT), fontInfo, this, 5) == 1)
						return;
				break;
			}
		}
	}
	
	/** Reads the texts of a language, one a line; '|' in a line breaks it. */
	private static void loadTexts(String aCode)
	{
		byte[] data = ResourceLoader.getInstance().getBytes(aCode + ".txt");
		String all;
		try
		{
			all = new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e)
		{
			all = new String(data);
		}
		Vector found = new Vector();
		int start = 0;
		for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1)
			found.addElement(all.substring(start, end).replace('|', '\n'));
		texts = new String[found.size()];
		found.copyInto(texts);
	}
	
	private static char[] text(int aId)
	{
		return texts[aId].toCharArray();
	}
	
	/** Shows a menu until an item is confirmed; returns its index. */
	private int runMenu(String[] aItems, String[] aTitles, int aFlags)
	{
		menuItems = aItems;
		menuTitles = aTitles;
		menuFlags = aFlags;
		menuIndex = 0;
		input.reset();
		while (true)
		{
			repaint();
			serviceRepaints();
			while (!input.pending)
				pause(20);
			switch (input.nextKey())
			{
				case '\u0005':
				case '2':
					menuIndex = (menuIndex + aItems.length - 1) % aItems.length;
				break;
				case '\u0006':
				case '8':
					menuIndex = (menuIndex + 1) % aItems.length;
				break;
				case '\0':
				case '\u0002':
				case '5':
					menuItems = null;
					return menuIndex;
			}
		}
	}
	
	/** Plays a new game from the first level until the last is done or no life is left. */
	private void play()
	{
		long start = System.currentTimeMillis();
		PlayerController.lives = 3;
		PlayerController.tokenCount = 0;
		for (int u = 0; u < PlayerController.levelFlags.length; u++)
			PlayerController.levelFlags[u] = 0;
		itemsPicked = 0;
		int levelsDone = 0;
		levelIndex = 0;
		playing = true;
		startLevel();
		while (runLevel())
		{
			levelsDone++;
			SoundPlayer.getInstance().play(doneSound);
			TextRenderer.run(0, 3, text(LEVEL_DONE), null, fontInfo, this, 1);
			if (levelData(levelIndex + 1) == null)
			{
				TextRenderer.run(0, 3, text(WELL_DONE), null, fontInfo, this, 1);
				break;
			}
			levelIndex++;
			startLevel();
		}
		playing = false;
		NetworkSession.addStats(System.currentTimeMillis() - start, itemsPicked, levelsDone, 3 - PlayerController.lives);
	}
	
	private static byte[] levelData(int aLevel)
	{
		return ResourceLoader.getInstance().getBytes("level" + (aLevel + 1));
	}
	
	/** A level's first start: places the player as PlayerController.restartLevel does. */
	private static void startLevel()
	{
		PlayerController.resetState();
		PlayerController.velocityX = 0;
		PlayerController.velocityY = 0;
		PlayerController.column = 0;
		PlayerController.row = 0;
		PlayerController.mode = 1;
		PlayerController.phase = 2;
		PlayerController.xFixed = PlayerController.startXFixed;
		PlayerController.yFixed = 20 * 256;
		PlayerController.xPos = PlayerController.xFixed >> 8;
		PlayerController.yPos = PlayerController.yFixed >> 8;
		hudDirty = true;
		resetLevel();
		resetView();
		beginLevel();
		gameTime = System.currentTimeMillis();
	}
	
	/**
	 * Reloads the level being played: a text grid of 8 rows, a char a cell. ".#GWIR" are the tile
	 * indices; "PHTF" a platform, hazard, token and flag, each in an air cell; the '-' cells after a
	 * platform are its track.
	 */
	public static void resetLevel()
	{
		byte[] data = levelData(levelIndex);
		mapWidth = 0;
		while (data[mapWidth] != '\n')
			mapWidth++;
		levelWidth = mapWidth * 22;
		tileMap = new byte[mapWidth * 8];
		LevelObjects.reset();
		// the flags already picked up in this level stay gone
		int flagsLeft = PlayerController.countFlags(levelIndex);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < mapWidth; c++)
			{
				int at = r * (mapWidth + 1) + c;
				int tile = ".#GWIR".indexOf(data[at]);
				int kind = "PHTF".indexOf(data[at]);
				tileMap[c + r * mapWidth] = (byte)(tile < 0 ? 0 : tile);
				if (kind == LevelObjects.FLAG && flagsLeft-- > 0)
					continue;
				int track = 22;
				while (kind == LevelObjects.PLATFORM && c + track / 22 < mapWidth && data[at + track / 22] == '-')
					track += 22;
				if (kind >= 0)
					LevelObjects.add(kind, c * 22, r * 22, track);
			}
	}
	
	/** Puts the camera on the player, within the level. */
	public static void resetView()
	{
		cameraX = Math.max(0, Math.min(PlayerController.xPos - 88, levelWidth - 176));
	}
	
	/**
	 * Shows the level's info box and starts play, or ends the game with a box when no life is left.
	 */
	public static void beginLevel()
	{
		if (PlayerController.lives == 0)
		{
			TextRenderer.run(0, 3, text(GAME_OVER), null, fontInfo, Mid.gameCanvas, 1);
			sceneState = SCENE_OVER;
			return;
		}
		TextRenderer.run(0, 3, (texts[LEVEL] + " " + (levelIndex + 1) + "\n" + texts[LIVES] + " "
			+ PlayerController.lives).toCharArray(), null, fontInfo, Mid.gameCanvas, 1);
		sceneState = SCENE_PLAY;
		jumpPressed = false;
		firePressed = false;
	}
	
	/** Runs the level: true when it is done, false when the game is over. */
	private boolean runLevel()
	{
		startTime = System.currentTimeMillis();
		elapsed = 0;
		while (sceneState != SCENE_OVER)
		{
			elapsed += pollElapsed();
			while (elapsed >= 50 && sceneState != SCENE_OVER)
			{
				elapsed -= 50;
				if (tick())
					return true;
			}
			repaint();
			serviceRepaints();
			pause(5);
		}
		return false;
	}
	
	/** One 50 ms step of play: true when the player has sunk into the goal hatch. */
	private static boolean tick()
	{
		input.reset();
		if (sceneState == SCENE_GOAL)
		{
			PlayerController.applyDrift();
			if (PlayerController.yPos >= PlayerController.lockY)
				return true;
		} else
		{
			PlayerController.update();
			if (sceneState == SCENE_PLAY && PlayerController.mode == 1 && PlayerController.surfaceKind == 2)
				PlayerController.computeLockBounds();
		}
		LevelObjects.update();
		resetView();
		gameTime += 50;
		jumpPressed = false;
		firePressed = false;
		return false;
	}
	
	/** The online ranking: nickname, registration, stats, then the ranking. */
	private void online()
	{
		try
		{
			if (Mid.nickname.length() == 0)
			{
				String nickname = TextRenderer.readInput(text(NICKNAME), text(ONLINE), fontInfo, this, 4, 3);
				if (nickname.length() == 0)
					return;
				Mid.nickname = nickname;
				Mid.saveSettings();
			}
			NetworkSession session;
			if (Mid.userId.length() == 0)
			{
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				payload.write(Mid.toPrefixedBytes(Mid.nickname));
				if ((session = request(2, payload)) == null)
					return;
				Mid.userId = Mid.readStringFromStream(session.responseData);
				Mid.saveSettings();
			}
			ByteArrayOutputStream stats = new ByteArrayOutputStream();
			NetworkSession.writeStats(new DataOutputStream(stats));
			if (request(0, stats) == null)
				return;
			Mid.lastSyncTime = System.currentTimeMillis();
			Mid.saveSettings();
			if ((session = request(3, new ByteArrayOutputStream())) == null)
				return;
			DataInputStream reply = new DataInputStream(session.responseData);
			Entry[] found = new Entry[reply.readByte()];
			ownRank = reply.readInt();
			for (int u = 0; u < found.length; u++)
			{
				found[u] = new Entry();
				found[u].rank = reply.readInt();
				found[u].title = Mid.readPrefixedString(reply);
				found[u].description = Mid.readPrefixedString(reply);
				found[u].value = reply.readInt();
			}
			entries = found;
			TextRenderer.showEllipsis = ownRank > 6;
			TextRenderer.run(4, 1, new char[0], text(RANKING), fontInfo, this, 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Runs a request on its own thread behind a message; an error box and null when it fails. */
	private NetworkSession request(int aMode, ByteArrayOutputStream aPayload) throws Exception
	{
		NetworkSession session = new NetworkSession(aMode, aPayload);
		Thread thread = new Thread(session);
		thread.start();
		TextRenderer.showAndWait(text(CONNECTING), text(ONLINE), fontInfo, thread, this);
		if (session.statusCode == 0)
			return session;
		TextRenderer.run(0, 1, text(CONNECTION_FAILED), text(ONLINE), fontInfo, this, 1);
		return null;
	}
	
	/** Returns the ms since startTime and moves startTime to now. */
	public long pollElapsed()
	{
		long now = System.currentTimeMillis();
		long ret = now - startTime;
		startTime = now;
		return ret;
	}
	
	private static void pause(long aMillis)
	{
		try
		{
			Thread.sleep(aMillis);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void paint(Graphics aGraphics)
	{
		aGraphics.setClip(0, 0, getWidth(), getHeight());
		aGraphics.setColor(0);
		aGraphics.fillRect(0, 0, getWidth(), getHeight());
		if (!ready)
			return;
		if (playing)
			paintGame(aGraphics);
		else if (menuItems != null)
			paintMenu(aGraphics);
		if (textRenderer != null)
			textRenderer.paint(aGraphics);
	}
	
	private void paintMenu(Graphics aGraphics)
	{
		drawBackground(aGraphics);
		if (menuTitles != null)
			hintFont.drawText(aGraphics, menuTitles[menuIndex], 0, 3, 176, 10, 3);
		int itemHeight = fontInfo.lineHeight + 8;
		int top = 94 - ((menuItems.length * itemHeight) >> 1);
		for (int u = 0; u < menuItems.length; u++)
		{
			if (u == menuIndex)
			{
				aGraphics.setColor(0x6600);
				aGraphics.fillRect(24, top + u * itemHeight, 128, itemHeight - 2);
				aGraphics.setColor(0xff9900);
				aGraphics.drawRect(24, top + u * itemHeight, 127, itemHeight - 3);
			}
			fontInfo.drawText(aGraphics, menuItems[u], 0, top + u * itemHeight, 176, itemHeight - 2, 3);
		}
		fillBackground(aGraphics, 0x6600);
		drawFooter(aGraphics, menuFlags);
	}
	
	private static void paintGame(Graphics aGraphics)
	{
		aGraphics.setClip(0, viewOffsetY, 176, 8 * 22);
		aGraphics.setColor(0x99ccff);
		aGraphics.fillRect(0, viewOffsetY, 176, 8 * 22);
		for (int c = cameraX / 22; c <= cameraX / 22 + 8 && c < mapWidth; c++)
			for (int r = 0; r < 8; r++)
			{
				int tile = tileMap[c + r * mapWidth] & 127;
				if (tile != 0)
					tileSprites.paint(aGraphics, tile, c * 22 - cameraX + viewOffsetX, r * 22 + viewOffsetY, (byte)0);
			}
		LevelObjects.render(aGraphics);
		PlayerController.render(aGraphics);
		aGraphics.setClip(0, 0, 176, viewOffsetY);
		if (hudDirty)
		{
			hudText = texts[LIVES] + " " + PlayerController.lives + "   " + texts[TOKENS] + " "
				+ PlayerController.tokenCount + "   " + texts[FLAGS] + " " + PlayerController.countFlags(levelIndex);
			hudDirty = false;
		}
		hintFont.drawText(aGraphics, hudText, 0, 0, 176, viewOffsetY, 3);
		aGraphics.setClip(0, 0, 176, 208);
	}
	
	/** Draws the panels' full-screen background. */
	public static void drawBackground(Graphics aGraphics)
	{
		if (background == null)
			background = ResourceLoader.getInstance().createImage("bg.png");
		aGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/** Fills the footer bar with the colour. */
	public static void fillBackground(Graphics aGraphics, int aColor)
	{
		aGraphics.setColor(aColor);
		aGraphics.fillRect(0, 188, 176, 20);
	}
	
	/** Draws the soft-key labels: OK for flag 1; DELETE for flag 8, else BACK for flag 4. */
	public static void drawFooter(Graphics aGraphics, int aFlags)
	{
		if ((aFlags & 1) != 0)
			hintFont.drawText(aGraphics, texts[OK], 0, 188, 60, 20, 3);
		if ((aFlags & 8) != 0)
			hintFont.drawText(aGraphics, texts[DELETE], 116, 188, 60, 20, 3);
		else if ((aFlags & 4) != 0)
			hintFont.drawText(aGraphics, texts[BACK], 116, 188, 60, 20, 3);
	}
	
	protected void keyPressed(int aKeyCode)
	{
		char key = aKeyCode < 0 ? Mid.mapKeyCode(aKeyCode) : (char)aKeyCode;
		input.add(key);
		setHeld(key, true);
	}
	
	protected void keyReleased(int aKeyCode)
	{
		setHeld(aKeyCode < 0 ? Mid.mapKeyCode(aKeyCode) : (char)aKeyCode, false);
	}
	
	private static void setHeld(char aKey, boolean aDown)
	{
		switch (aKey)
		{
			case '\u0003':
			case '4':
				leftHeld = aDown;
			break;
			case '\u0004':
			case '6':
				rightHeld = aDown;
			break;
			case '\u0005':
			case '2':
				jumpPressed |= aDown;
				upHeld = aDown;
			break;
			case '\u0006':
			case '8':
				downHeld = aDown;
			break;
			case '\u0002':
			case '5':
				firePressed |= aDown;
			break;
		}
	}
	
	/** Stops the sounds and lets go of the held keys. */
	public void hideNotify()
	{
		SoundPlayer.getInstance().stopAll();
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
	}
}
