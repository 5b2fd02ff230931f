package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The objects of the level being played (moving platforms, hazards, token and flag pickups), the
 * thrown token and the effects.
 */
public final class LevelObjects
{
	/** The object kinds, in the order of their marks in the level data: "PHTF". */
	public static final int PLATFORM = 0, HAZARD = 1, TOKEN = 2, FLAG = 3;
	
	/** The kind of a picked up or knocked out object. */
	private static final int GONE = -1;
	
	/** The icon frame each kind of object is drawn with. */
	private static final int[] FRAMES = { 4, 8, 10, 7 };
	
	/** The icon frame of the thrown token. */
	private static final int TOKEN_FRAME = 10;
	
	public static CachedSprite effectSprites;
	public static CachedSprite iconSprites;
	public static CachedSprite labelSprites;
	
	/** The thrown token in 24.8 fixed point, thrownX -1 when there is none. */
	public static int thrownX = -1, thrownY, thrownVelocity;
	public static byte lastTile;
	
	/** Counts down from a knocked out hazard. */
	public static int impactTimer = 0;
	public static int stateMode = 0;
	public static int lastComboTime = 0;
	
	/** The feet's offset from the platform found by findCollidingObject, and the platform's top. */
	public static int hitDeltaX, hitDeltaY;
	
	static int count = 0;
	static int[] kinds = new int[32];
	static int[] xs = new int[32];
	private static int[] ys = new int[32];
	private static int[] minX = new int[32];
	private static int[] maxX = new int[32];
	static int[] speeds = new int[32];
	
	/** The running effects, each {kind, x, y, start time}. */
	private static Vector effects = new Vector();
	
	/** Loads the three sprites once. */
	public static void loadSprites()
	{
		if (effectSprites != null) return;
		effectSprites = load("fx.aej");
		iconSprites = load("icons.aej");
		labelSprites = load("labels.aej");
	}
	
	/** Loads a sprite from the resources. */
	public static CachedSprite load(String aName)
	{
		ResourceLoader.getInstance().preload(new String[] { aName });
		CachedSprite ret = new CachedSprite(ResourceLoader.getInstance().getBytes(aName), -1);
		ResourceLoader.getInstance().evict(aName);
		return ret;
	}
	
	/** Removes all objects, the thrown token and the effects. */
	public static void reset()
	{
		count = 0;
		thrownX = -1;
		impactTimer = 0;
		effects.removeAllElements();
	}
	
	/**
	 * Adds an object in the level cell at x, y (pixels); a platform travels aTrack pixels to the
	 * right of it and back.
	 */
	public static void add(int aKind, int aX, int aY, int aTrack)
	{
		kinds[count] = aKind;
		minX[count] = aX;
		if (aKind == PLATFORM)
		{
			xs[count] = aX;
			ys[count] = aY;
			speeds[count] = 2;
		} else
		{
			// the others stand on the cell's floor, centred
			xs[count] = aX + ((22 - width(count)) >> 1);
			ys[count] = aY + 22 - height(count);
		}
		maxX[count] = aX + aTrack;
		count++;
	}
	
	private static int width(int aIndex)
	{
		return iconSprites.getWidth(FRAMES[kinds[aIndex]]);
	}
	
	private static int height(int aIndex)
	{
		return iconSprites.getHeight(FRAMES[kinds[aIndex]]);
	}
	
	/** Whether the box touches the object. */
	private static boolean touches(int aIndex, int aX, int aY, int aW, int aH)
	{
		return aX < xs[aIndex] + width(aIndex) && xs[aIndex] < aX + aW
			&& aY < ys[aIndex] + height(aIndex) && ys[aIndex] < aY + aH;
	}
	
	/** Moves the platforms and the thrown token, and lets the player touch the objects. */
	public static void update()
	{
		for (int u = 0; u < count; u++)
		{
			if (kinds[u] == PLATFORM)
			{
				xs[u] += speeds[u];
				if (xs[u] <= minX[u] || xs[u] + width(u) >= maxX[u])
					speeds[u] = -speeds[u];
				// the rider moves with the platform
				if (PlayerController.mode == 2 && PlayerController.slotIndex == u)
				{
					PlayerController.xFixed = (xs[u] + (PlayerController.rideOffset >> 8)) << 8;
					PlayerController.yFixed = ys[u] << 8;
				}
			} else if (kinds[u] != GONE && touches(u, PlayerController.xPos - 6,
				PlayerController.yPos - PlayerController.bodyHeight, 12, PlayerController.bodyHeight))
			{
				if (kinds[u] == HAZARD)
				{
					PlayerController.die(1);
					continue;
				}
				if (kinds[u] == TOKEN)
				{
					PlayerController.tokenCount++;
					Engine.hudDirty = true;
				} else
					PlayerController.setFlag(Engine.levelIndex, 1);
				spawnEffect(2, (xs[u] + 6) << 8, (ys[u] + 6) << 8);
				kinds[u] = GONE;
				Engine.itemsPicked++;
				SoundPlayer.getInstance().play(Engine.pickSound);
			}
		}
		if (thrownX != -1)
			moveToken();
		if (impactTimer > 0)
			impactTimer -= 50;
	}
	
	/** The thrown token flies on until it knocks out a hazard, hits a wall or leaves the view. */
	private static void moveToken()
	{
		thrownX += thrownVelocity;
		int x = thrownX >> 8;
		int y = thrownY >> 8;
		for (int u = 0; u < count; u++)
		{
			if (kinds[u] == HAZARD && touches(u, x - 6, y - 6, 12, 12))
			{
				spawnEffect(1, (xs[u] + 6) << 8, (ys[u] + 6) << 8);
				kinds[u] = GONE;
				impactTimer = 500;
				thrownX = -1;
				return;
			}
		}
		if (x < Engine.cameraX || x >= Engine.cameraX + 176 || PlayerController.tileAt(x / 22, y / 22) >= 3)
			thrownX = -1;
	}
	
	/** Plays effect animation aKind once at x, y (24.8 fixed point). */
	public static void spawnEffect(int aKind, int aX, int aY)
	{
		effects.addElement(new long[] { aKind, aX >> 8, aY >> 8, Engine.gameTime });
	}
	
	/**
	 * Returns the index of the platform whose top the player's feet are on or just passed while
	 * falling, else -1.
	 */
	public static int findCollidingObject()
	{
		for (int u = 0; u < count; u++)
		{
			if (kinds[u] == PLATFORM
				&& PlayerController.xPos >= xs[u] && PlayerController.xPos < xs[u] + width(u)
				&& PlayerController.yPos >= ys[u] && PlayerController.prevYPos <= ys[u])
			{
				hitDeltaX = PlayerController.xPos - xs[u];
				hitDeltaY = ys[u];
				return u;
			}
		}
		return -1;
	}
	
	/** Returns the step {dx, dy} toward x2, y2, aSpeed long, or the whole way when nearer. */
	public static int[] computeStep(int aX1, int aY1, int aX2, int aY2, int aSpeed)
	{
		int dx = aX2 - aX1;
		int dy = aY2 - aY1;
		int distance = (int)Math.sqrt((double)dx * dx + (double)dy * dy);
		if (distance <= aSpeed)
			return new int[] { dx, dy };
		return new int[] { (int)((long)dx * aSpeed / distance), (int)((long)dy * aSpeed / distance) };
	}
	
	/** Draws the objects, the thrown token and the effects. */
	public static void render(Graphics aGraphics)
	{
		int left = Engine.viewOffsetX - Engine.cameraX;
		for (int u = 0; u < count; u++)
			if (kinds[u] != GONE)
				iconSprites.paint(aGraphics, FRAMES[kinds[u]], xs[u] + left, ys[u] + Engine.viewOffsetY, (byte)0);
		if (thrownX != -1)
			iconSprites.paint(aGraphics, TOKEN_FRAME, (thrownX >> 8) - 6 + left, (thrownY >> 8) - 6 + Engine.viewOffsetY, (byte)0);
		for (int u = effects.size() - 1; u >= 0; u--)
		{
			long[] e = (long[])effects.elementAt(u);
			if (effectSprites.paintAnimated(aGraphics, (int)e[0], Engine.gameTime - e[3],
				(int)e[1] + left, (int)e[2] + Engine.viewOffsetY, (byte)0, false) == -1)
				effects.removeElementAt(u);
		}
	}
}
