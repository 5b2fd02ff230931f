package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key queue, the sounds, the step toward a point and the resource pack, without the phone. */
public class RulesTest
{
	@Test
	public void keyQueueTypesOnlyTheAllowedCharactersWhileActive()
	{
		KeyInput input = new KeyInput();
		input.add('a');
		assertEquals('a', input.nextKey());
		assertEquals("inactive: a command key", 0, input.state);
		input.setActive(true, 2);
		input.add('a');
		input.add('7');
		assertEquals('a', input.nextKey());
		assertEquals("letters not allowed", 0, input.state);
		assertEquals('7', input.nextKey());
		assertEquals(1, input.state);
		assertFalse(input.pending);
		input.setActive(true, 3);
		for (char c = 'A'; c < 'K'; c++)
			input.add(c);
		assertEquals("at most 8 characters", "7ABCDEFG", input.buffer.toString());
		input.add('\u0002');
		input.reset();
		assertFalse(input.pending);
	}
	
	@Test(timeout = 10000)
	public void playingOrStoppingTheSoundsPassesOverOneThatFailedToLoad()
	{
		SoundPlayer.getInstance();
		assertEquals(-1, SoundPlayer.load("missing.mid"));
		SoundPlayer.getInstance().play(0);
		SoundPlayer.getInstance().stopAll();
	}
	
	@Test
	public void stepGoesSpeedLongTowardThePointOrTheWholeWayWhenNearer()
	{
		assertArrayEquals(new int[] { 600, 0 }, LevelObjects.computeStep(0, 5, 5000, 5, 600));
		assertArrayEquals(new int[] { -300, 400 }, LevelObjects.computeStep(0, 0, -3000, 4000, 500));
		assertArrayEquals(new int[] { -20, 0 }, LevelObjects.computeStep(100, 0, 80, 0, 600));
	}
	
	@Test
	public void packHoldsEveryTextAndSpriteTheGameReads()
	{
		ResourceLoader pack = ResourceLoader.getInstance();
		for (int u = 0; u < 5; u++)
		{
			String[] lines = new String(pack.getBytes(game.playw.ninja2.Mid.languageCodes[u] + ".txt")).split("\n");
			assertEquals(22, lines.length);
			assertEquals("one mark per help icon", 9, lines[4].split("\\$", -1).length - 1);
		}
		String[] sprites = { "puk.aej", "fx.aej", "icons.aej", "labels.aej", "tiles.aej" };
		int[] animations = { 13, 6, 0, 0, 0 };
		for (int u = 0; u < sprites.length; u++)
		{
			CachedSprite sprite = new CachedSprite(pack.getBytes(sprites[u]), -1);
			assertEquals(animations[u], sprite.animLengths.length);
			for (int a = 0; a < animations[u]; a++)
				assertTrue(sprite.animLengths[a] > 0);
		}
		assertEquals(5, new CachedSprite(pack.getBytes("puk.aej"), -1).paletteCount);
		assertEquals(22, new CachedSprite(pack.getBytes("tiles.aej"), -1).getWidth(5));
	}
}
