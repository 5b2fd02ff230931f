/*
 * Drives the online ranking through the menu against a GameServer on a free local port, with the
 * game's pg_url pointing at that port. The tests run in name order and share one game and one
 * server, so each test starts from the state the one before left. In order, the player declines
 * the nickname, registers and syncs, is wiped to join as a second player, and finally loses the
 * server. Each test waits on panel text or renderer modes, because the game answers key presses
 * and network replies on its own threads.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import game.playw.ninja2.Mid;

/** The online ranking against the server stand-in on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
	private static HttpServer server;
	
	@BeforeClass
	public static void startGameAndServer() throws Exception
	{
		// Binding port 0 lets the system choose a free port. The socket is closed before the
		// server binds the same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = pg.GameServer.start(port);
		// A British zedid gives the English menu, where ONLINE RANKING is the third item.
		Phone.start("0440000001", port);
	}
	
	private static void openOnline()
	{
		// Two DOWN presses from the first item reach ONLINE RANKING. This holds only when the menu
		// cursor is back at index 0.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
	}
	
	private static void waitForMenu()
	{
		Phone.waitFor("the menu", new Phone.Condition() { public boolean holds() { return Phone.menuShown(); } });
	}
	
	private static void waitForRanking()
	{
		Phone.waitFor("the ranking", new Phone.Condition() { public boolean holds() {
			// Mode 4 of the text renderer is the state these tests treat as the ranking panel
			// being shown.
			return Mid.gameCanvas.textRenderer != null && Mid.gameCanvas.textRenderer.mode == 4; } });
	}
	
	@Test
	public void a_anEmptyNicknameGoesBack()
	{
		openOnline();
		Phone.waitForPanel("NICKNAME");
		// SOFT_RIGHT on the still empty nickname panel goes back without registering, so the
		// nickname stays empty.
		Phone.press(Phone.SOFT_RIGHT);
		waitForMenu();
		assertEquals("", Mid.nickname);
	}
	
	@Test
	public void b_theFirstVisitRegistersSendsTheStatsAndShowsTheRanking()
	{
		long before = Mid.lastSyncTime;
		openOnline();
		Phone.waitForPanel("NICKNAME");
		Phone.type("ab");
		// With only two characters typed, the flags stay at 8, which withholds OK. SOFT_LEFT then
		// leaves the panel in entry mode 3.
		assertEquals("no OK under 3 characters", 8, Mid.gameCanvas.textRenderer.flags);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Mid.gameCanvas.textRenderer.mode);
		Phone.type("c7");
		Phone.press(Phone.SOFT_LEFT);
		waitForRanking();
		assertEquals("abc7", Mid.nickname);
		assertTrue(Mid.userId.length() > 0);
		assertTrue(Mid.lastSyncTime > before);
		// The server knows only the player just registered, with 0 items, so there is one row and
		// the own rank is 1.
		assertEquals(1, Engine.entries.length);
		assertEquals("abc7", Engine.entries[0].title);
		assertEquals(1, Engine.ownRank);
		Phone.press(Phone.SELECT);
		waitForMenu();
	}
	
	@Test
	public void c_aSecondPlayerJoinsTheRankingInOrderOfItems() throws Exception
	{
		// a fresh record store, and a game with 5 items picked up
		RecordStore.deleteRecordStore("ud");
		// Deleting "ud" and "hmgs" and reloading the settings gives a player with no user id or
		// nickname. The zedid is saved around the reload and put back, so requests still carry it.
		RecordStore.deleteRecordStore("hmgs");
		String zedId = Mid.zedId;
		Mid.loadSettings();
		Mid.zedId = zedId;
		NetworkSession.loadStats();
		// The server formats the 65 seconds these stats add as 65 / 60 = 1 and 65 % 60 = 5, padded
		// to "1:05". The 5 items rank zed9 above abc7's 0.
		NetworkSession.addStats(65000, 5, 1, 2);
		openOnline();
		Phone.waitForPanel("NICKNAME");
		Phone.type("zed9");
		Phone.press(Phone.SELECT);
		waitForRanking();
		assertEquals(2, Engine.entries.length);
		assertEquals("zed9", Engine.entries[0].title);
		assertEquals(5, Engine.entries[0].value);
		assertEquals("1:05", Engine.entries[0].description);
		assertEquals("abc7", Engine.entries[1].title);
		assertEquals(2, Engine.entries[1].rank);
		assertEquals(1, Engine.ownRank);
		// a request as the ranking's closes its connection
		NetworkSession ranking = new NetworkSession(3, new ByteArrayOutputStream());
		ranking.run();
		assertEquals(0, ranking.statusCode);
		assertNull(ranking.connection.getURL());
		Phone.press(Phone.SELECT);
		waitForMenu();
	}
	
	@Test
	public void d_withTheServerStoppedAnErrorBoxShowsAndTheMenuComesBack()
	{
		// stop(0) closes the server at once. The next request fails, and the game shows the NO
		// CONNECTION panel.
		server.stop(0);
		openOnline();
		Phone.waitForPanel("NO CONNECTION");
		Phone.press(Phone.SELECT);
		waitForMenu();
	}
}
