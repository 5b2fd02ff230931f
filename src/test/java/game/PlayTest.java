/*
 * Plays one game through key presses on a British-zedid start: level 1's token, hazard, platform,
 * pit and goal hatch, then level 2 until game over. The tests run in name order, and each
 * continues from where the previous one left the player. Phone.holdUntil keeps a key down until a
 * position or lives condition polled from PlayerController, LevelObjects and Engine statics holds.
 * Phone.waitForLanding separates the respawn panels from live play. The last test reads back the
 * "hmgs" stats record the game writes at game over.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.playw.ninja2.Mid;

/** One game played through the keys: level 1, its objects, lives, the goal, level 2, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start("0440000001", 8642);
	}
	
	/**
	 * Polls the player's pixel x, so a held key can stop once the player has reached a place in
	 * the level.
	 */
	private static Phone.Condition xAtLeast(final int aX)
	{
		return new Phone.Condition() { public boolean holds() { return PlayerController.xPos >= aX; } };
	}
	
	/**
	 * Polls the lives count, so a held key stops at the moment a hazard or pit has taken a life.
	 */
	private static Phone.Condition livesAre(final int aLives)
	{
		return new Phone.Condition() { public boolean holds() { return PlayerController.lives == aLives; } };
	}
	
	private static int platform()
	{
		// Returns the index of the first object of kind PLATFORM. The test fails if the level has
		// none.
		for (int u = 0; u < LevelObjects.count; u++)
			if (LevelObjects.kinds[u] == LevelObjects.PLATFORM)
				return u;
		throw new AssertionError("no platform");
	}
	
	private static int pixel(Image aImage, int aX, int aY)
	{
		int[] rgb = new int[1];
		aImage.getRGB(rgb, 0, 1, aX, aY, 1, 1);
		// getRGB yields ARGB. Masking with 0xffffff drops alpha, so pixels compare as plain RGB
		// colours.
		return rgb[0] & 0xffffff;
	}
	
	@Test
	public void a_playOpensLevelOneWithItsInfoBoxAndThePlayerLands()
	{
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("LEVEL 1\nLIVES 3");
		// Kind 3 is the level info panel, which SELECT closes to start play.
		assertEquals(3, Mid.gameCanvas.textRenderer.kind);
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
	}
	
	@Test
	public void b_runningPicksUpTheTokenAndAThrowKnocksOutTheHazard()
	{
		// Holding '6' moves the player right until the first token is collected.
		Phone.holdUntil('6', "the token", new Phone.Condition() { public boolean holds() {
			return PlayerController.tokenCount == 1; } });
		// Paints the canvas into an offscreen image of the screen size, so the HUD text and pixels
		// can be checked.
		Image screen = Image.createImage(176, 208);
		Mid.gameCanvas.paint(screen.getGraphics());
		assertTrue(Engine.hudText, Engine.hudText.indexOf("TOKENS 1") >= 0);
		// The screen x is the world x minus cameraX. Five pixels above the feet, at yPos plus
		// viewOffsetY, must be the player's colour, and five below must be the ground's.
		int x = PlayerController.xPos - Engine.cameraX;
		assertEquals("the player", 0x2244cc, pixel(screen, x, PlayerController.yPos + Engine.viewOffsetY - 5));
		assertEquals("the ground", 0x886622, pixel(screen, x, PlayerController.yPos + Engine.viewOffsetY + 5));
		Phone.holdUntil(Phone.RIGHT, "the throwing place", xAtLeast(160));
		// '5' throws the collected token. impactTimer going above 0 marks the hit, and tokenCount
		// drops back to 0.
		Phone.press('5');
		Phone.waitFor("the hazard knocked out", new Phone.Condition() { public boolean holds() {
			return LevelObjects.impactTimer > 0; } });
		assertEquals(0, PlayerController.tokenCount);
		Phone.holdUntil(Phone.RIGHT, "the hazard's place passed", xAtLeast(260));
		// Walking to x 260 past the knocked-out hazard leaves all 3 lives.
		assertEquals(3, PlayerController.lives);
	}
	
	@Test
	public void c_thePlayerRidesThePlatformAndAPitCostsALife()
	{
		Phone.holdUntil(Phone.RIGHT, "the pit's edge", xAtLeast(322));
		Phone.waitForLanding();
		final int p = platform();
		// The player gets up to three jumps. Each one waits until the platform moves right (speed
		// > 0) with the player 16 to 34 pixels ahead of it, then jumps. Mode 2 means riding the
		// platform, and mode 1 means back on the ground.
		for (int tries = 0; PlayerController.mode != 2; tries++)
		{
			assertTrue("landed on the platform", tries < 3);
			Phone.waitFor("the platform coming", new Phone.Condition() { public boolean holds() {
				int dx = PlayerController.xPos - LevelObjects.xs[p];
				return LevelObjects.speeds[p] > 0 && dx >= 16 && dx <= 34; } });
			Phone.press(Phone.UP);
			Phone.waitFor("the jump's end", new Phone.Condition() { public boolean holds() {
				return PlayerController.mode == 2 || PlayerController.mode == 1; } });
		}
		int riding = PlayerController.xPos;
		Phone.sleep(300);
		// The x changes within 300 ms because the platform carries its rider.
		assertTrue("the rider moves with the platform", PlayerController.xPos != riding);
		Phone.waitFor("the platform over the pit", new Phone.Condition() { public boolean holds() {
			return LevelObjects.xs[p] >= 400; } });
		// Once the platform is at x 400 or beyond, over the pit, holding LEFT walks the player off
		// it, and the fall costs a life.
		Phone.holdUntil(Phone.LEFT, "the player off the platform", new Phone.Condition() { public boolean holds() {
			return PlayerController.mode != 2; } });
		Phone.waitForPanel("LEVEL 1\nLIVES 2");
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
		// startXFixed holds 8 fractional bits, so shifting right by 8 gives the respawn x in
		// pixels.
		assertEquals("back at the start", PlayerController.startXFixed >> 8, PlayerController.xPos);
	}
	
	@Test
	public void d_theGoalHatchEndsLevelOneAndOpensLevelTwo()
	{
		// moveOntoHatch places the player's x on the hatch on each poll until the scene state
		// becomes 5, the level end.
		Phone.moveOntoHatch();
		Phone.waitForPanel("LEVEL DONE!");
		// While the level ends, the player sinks to at least lockY.
		assertTrue("sunk into the hatch", PlayerController.yPos >= PlayerController.lockY);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("LEVEL 2\nLIVES 2");
		assertEquals(1, Engine.levelIndex);
		// A y of 20 is the player's starting height in level 2, before the fall to the ground.
		assertEquals("drawn where the level starts it", 20, PlayerController.yPos);
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
	}
	
	@Test
	public void e_hazardsTakeTheLastLivesThenTheGameIsOverAndItsStatsKept() throws Exception
	{
		// Each hazard touched costs one life. Lives go from 2 to 1 here and to 0 below.
		Phone.holdUntil(Phone.RIGHT, "a hazard", livesAre(1));
		Phone.waitForPanel("LEVEL 2\nLIVES 1");
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
		Phone.holdUntil(Phone.RIGHT, "a hazard", livesAre(0));
		Phone.waitForPanel("GAME OVER");
		Phone.press(Phone.SELECT);
		Phone.waitFor("the menu", new Phone.Condition() { public boolean holds() { return Phone.menuShown(); } });
		// The record starts with two bytes, then holds long seconds, int items, int levels and int
		// lives lost. 3 lives lost are the pit plus two hazards, and 1 level done is level 1.
		DataInputStream stats = Mid.openRecord("hmgs");
		stats.readByte();
		stats.readByte();
		assertTrue("seconds played", stats.readLong() >= 1);
		assertTrue("items picked up", stats.readInt() >= 2);
		assertEquals("levels done", 1, stats.readInt());
		assertEquals("lives lost", 3, stats.readInt());
	}
}
