/*
 * Plays level 1 through keys in its own game, as in PlayTest. Each token pickup must bring the
 * pickup sound to STARTED, and the finished level the done sound. SilentMixerProvider gives the
 * sounds an output that plays in real time. The test ends in level 2 with hideNotify, which must
 * return within the test's timeout.
 */
package game;

import javax.microedition.media.Player;

import org.junit.Test;

import game.playw.ninja2.Mid;

/** The sounds through the keys, with a sound output (SilentMixerProvider) that lets them play here. */
public class SoundTest
{
	private static void waitForSound(final int aSound)
	{
		Phone.waitFor("sound " + aSound + " playing", new Phone.Condition() { public boolean holds() {
			// STARTED shows the sound is actually playing, not just loaded or prefetched.
			return SoundPlayer.players[aSound].getState() == Player.STARTED; } });
	}
	
	@Test(timeout = 60000)
	public void everyPickupAndFinishedLevelPlaysItsSoundAndStoppingThemReturns() throws Exception
	{
		Phone.start("0440000001", 8642);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("LEVEL 1\nLIVES 3");
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
		Phone.holdUntil('6', "the token", new Phone.Condition() { public boolean holds() { return Engine.itemsPicked == 1; } });
		waitForSound(Engine.pickSound);
		Phone.holdUntil(Phone.RIGHT, "the hazard", new Phone.Condition() { public boolean holds() {
			return PlayerController.lives == 2; } });
		Phone.waitForPanel("LEVEL 1\nLIVES 2");
		// The test waits for the first pickup sound to end, so the second wait sees a new start
		// rather than the old one.
		Phone.waitFor("the first sound's end", new Phone.Condition() { public boolean holds() {
			return SoundPlayer.players[Engine.pickSound].getState() != Player.STARTED; } });
		Phone.press(Phone.SELECT);
		Phone.waitForLanding();
		Phone.holdUntil('6', "the token again", new Phone.Condition() { public boolean holds() { return Engine.itemsPicked == 2; } });
		waitForSound(Engine.pickSound);
		Phone.moveOntoHatch();
		Phone.waitForPanel("LEVEL DONE!");
		waitForSound(Engine.doneSound);
		Phone.press(Phone.SELECT);
		Phone.waitForPanel("LEVEL 2");
		// hideNotify is the call that stops the sounds, and it must return within the test's
		// 60-second limit.
		Mid.gameCanvas.hideNotify();
	}
}
