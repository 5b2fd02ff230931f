/*
 * Checks the main menu and its help, about and exit panels, the font wrapping and key release on
 * pause, all in one game started with a British zedid. The tests run in name order and share the
 * menu cursor. Each one starts with the cursor on PLAY and returns it there, except the last,
 * which ends the MIDlet and must stay last.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.playw.ninja2.Mid;

/** The menus and panels of a game started with a British zedid; the last test exits it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start("0440000001", 8642);
	}
	
	@Test
	public void a_menuIsEnglishAtOnceWithTheOnlineItem()
	{
		// The 044 zedid selects country index 0, so the English menu shows without the language
		// menu first.
		assertEquals(0, Mid.countryIndex);
		assertArrayEquals(new String[] { "PLAY", "HELP", "ONLINE RANKING", "ABOUT", "EXIT" }, Mid.gameCanvas.menuItems);
		Phone.press(Phone.UP);
		// UP from the first item wraps round to the last, EXIT at index 4. DOWN wraps back to 0.
		assertEquals("the menu wraps round", 4, Mid.gameCanvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, Mid.gameCanvas.menuIndex);
	}
	
	@Test
	public void b_helpPutsAnIconBesideEachMarkedLineAndScrolls()
	{
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("TOKEN:");
		TextRenderer help = Mid.gameCanvas.textRenderer;
		// Kind 4 is the help panel. Each '$' mark of its text is replaced by an icon, so none stay
		// in the text.
		assertEquals(4, help.kind);
		assertEquals("no marks are left", -1, new String(help.text).indexOf('$'));
		// each icon stands at the line of its mark, in the order of the marks
		for (int u = 1; u < 9; u++)
			assertTrue(help.iconOffsets[u * 2 + 1] > help.iconOffsets[u * 2 - 1]);
		// Help is taller than the panel, so DOWN scrolls it and scrollOffset rises above 0.
		assertTrue(help.scrollable);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the help to scroll", new Phone.Condition() { public boolean holds() {
			return Mid.gameCanvas.textRenderer.scrollOffset > 0; } });
		// Flags 5 give the help panel both OK and BACK. SOFT_RIGHT, BACK, returns to the menu.
		assertEquals("OK and BACK", 5, help.flags);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", new Phone.Condition() { public boolean holds() { return Phone.menuShown(); } });
	}
	
	@Test
	public void c_aboutShowsTheVersionAndDoesNotScroll()
	{
		// Three DOWN presses from PLAY reach ABOUT at index 3.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("VERSION 1.0.0");
		assertEquals(0, Mid.gameCanvas.textRenderer.kind);
		Phone.press(Phone.DOWN);
		// The test waits until the key queue has taken the DOWN press, so the unchanged offset
		// shows a press that was handled, not one still waiting.
		Phone.waitFor("the key taken", new Phone.Condition() { public boolean holds() { return !Engine.input.pending; } });
		assertEquals("a page that fits stays put", 0, Mid.gameCanvas.textRenderer.scrollOffset);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the menu", new Phone.Condition() { public boolean holds() { return Phone.menuShown(); } });
	}
	
	@Test
	public void d_fontWrapsAtSpacesAndLineBreaks()
	{
		FontRenderer font = Engine.fontInfo;
		char[] text = "AAAA BBBB\nCC".toCharArray();
		int wide = 1000;
		// Each line is an inclusive start and end index. "AAAA BBBB" covers 0 to 8, the break at 9
		// is dropped, and "CC" covers 10 to 11.
		assertArrayEquals(new short[][] { { 0, 8 }, { 10, 11 } }, font.wrap(text, wide));
		// Four line heights are too narrow for both words, so they split at the space at index 4,
		// which neither line keeps: 0 to 3, then 5 to 8.
		int narrow = Engine.fontInfo.lineHeight * 4;
		short[][] lines = font.wrap(text, narrow);
		assertArrayEquals(new short[] { 0, 3 }, lines[0]);
		assertArrayEquals(new short[] { 5, 8 }, lines[1]);
		// a word wider than the line is broken inside
		short[][] split = font.wrap("WWWWWWWWWWWWWWWWWWWW".toCharArray(), narrow);
		assertTrue(split.length > 1);
		// A word broken inside goes on at the next character, so no letter is lost between lines.
		assertEquals(split[0][1] + 1, split[1][0]);
	}
	
	@Test
	public void e_hideNotifyLetsGoOfTheHeldKeys()
	{
		Mid.gameCanvas.keyPressed(Phone.LEFT);
		assertTrue(Engine.leftHeld);
		// pauseApp releases the keys held on the canvas, so the game does not keep moving left
		// after it resumes.
		Mid.instance.pauseApp();
		assertFalse(Engine.leftHeld);
	}
	
	@Test
	public void f_exitAsksAndYesEndsTheMidlet()
	{
		// UP from PLAY wraps round to EXIT. SOFT_RIGHT on the question answers no and returns to
		// the menu.
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("EXIT THE GAME?");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", new Phone.Condition() { public boolean holds() { return Phone.menuShown(); } });
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("EXIT THE GAME?");
		// Mode 1 is the yes/no question, where SELECT answers yes and ends the MIDlet's thread.
		assertEquals(1, Mid.gameCanvas.textRenderer.mode);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() { public boolean holds() { return !Mid.instance.thread.isAlive(); } });
	}
}
