package game;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import game.playw.ninja2.Mid;

/**
 * Starts the game in headless MicroEmulator, as the phone does, and drives it through Engine's key
 * handlers. One game runs per JVM.
 */
final class Phone
{
	// MicroEmulator's key codes
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	
	interface Condition
	{
		boolean holds();
	}
	
	/** Starts the game with a .jad of that zedid whose pg_url points at this machine's port. */
	static void start(String aZedId, int aPort) throws IOException
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Game\nMIDlet-Vendor: playw\nMIDlet-Version: 1.0.0\n"
			+ "MIDlet-1: Game, , game.playw.ninja2.Mid\nMicroEdition-Profile: MIDP-2.0\n"
			+ "MicroEdition-Configuration: CLDC-1.1\nzedid: " + aZedId + "\npg_url: localhost:" + aPort
			+ "\npw_cu: NONE\nsflags: 101\n");
		out.close();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
			"game.playw.ninja2.Mid" });
		waitFor("the first menu", new Condition() { public boolean holds() { return menuShown(); } });
	}
	
	static boolean menuShown()
	{
		return Engine.ready && Mid.gameCanvas != null && Mid.gameCanvas.menuItems != null && Mid.gameCanvas.textRenderer == null;
	}
	
	static void press(int aKeyCode)
	{
		Mid.gameCanvas.keyPressed(aKeyCode);
		Mid.gameCanvas.keyReleased(aKeyCode);
		sleep(120);
	}
	
	static void type(String aKeys)
	{
		for (int u = 0; u < aKeys.length(); u++)
			press(aKeys.charAt(u));
	}
	
	/** Holds the key until the condition holds. */
	static void holdUntil(int aKeyCode, String aWhat, Condition aCondition)
	{
		Mid.gameCanvas.keyPressed(aKeyCode);
		try
		{
			waitFor(aWhat, aCondition);
		} finally
		{
			Mid.gameCanvas.keyReleased(aKeyCode);
		}
	}
	
	static void waitForLanding()
	{
		waitFor("the player on the ground", new Condition() { public boolean holds() {
			return Mid.gameCanvas.textRenderer == null && PlayerController.mode == 1 && PlayerController.phase == 2
				&& PlayerController.yPos == 7 * 22; } });
	}
	
	/** Moves the player onto level 1's goal hatch until the level ends there. */
	static void moveOntoHatch()
	{
		waitFor("the player on the hatch", new Condition() { public boolean holds() {
			if (Engine.sceneState != 5)
				PlayerController.xFixed = (35 * 22 + 11) << 8;
			return Engine.sceneState == 5; } });
	}
	
	/** The text of the open panel. */
	static String panelText()
	{
		TextRenderer panel = Mid.gameCanvas.textRenderer;
		return panel == null ? "" : new String(panel.text);
	}
	
	static void waitForPanel(final String aText)
	{
		waitFor("a panel with " + aText, new Condition() { public boolean holds() { return panelText().indexOf(aText) >= 0; } });
	}
	
	static void waitFor(String aWhat, Condition aCondition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!aCondition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + aWhat);
			sleep(10);
		}
	}
	
	static void sleep(long aMillis)
	{
		try
		{
			Thread.sleep(aMillis);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
