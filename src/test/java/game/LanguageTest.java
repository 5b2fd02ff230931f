package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.playw.ninja2.Mid;

/** A zedid that matches no dialing prefix: the language menu comes first. */
public class LanguageTest
{
	@Test
	public void languageMenuComesFirstAndTheChoiceIsKept() throws Exception
	{
		Phone.start("0990000001", 8642);
		assertEquals(-1, Mid.countryIndex);
		assertArrayEquals(Mid.languageLabels, Mid.gameCanvas.menuItems);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the German menu", new Phone.Condition() { public boolean holds() {
			return Phone.menuShown() && "SPIELEN".equals(Mid.gameCanvas.menuItems[0]); } });
		// a restart reads the choice back from the record store
		Mid.countryIndex = -1;
		Mid.loadSettings();
		assertEquals(2, Mid.countryIndex);
	}
}
