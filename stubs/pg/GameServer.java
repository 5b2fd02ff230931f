/*
 * Stand-in for the game's online server, the one that pg_url in the .jad names: a plain Java SE
 * HTTP server on this machine that answers the game's requests to /pg/miext. It keeps its players
 * in memory while it runs.
 *
 * A request is the frame that NetworkSession.sendRequest writes: three bytes 5, an int length and
 * the packet encrypted with Mid.encrypt (int length, short command, two 0 bytes, version byte,
 * prefixed zedid, user id and nickname, long last sync time, then the command's payload). The
 * answer is the same frame around int size, byte status (0 success) and size - 1 bytes of data.
 * Commands: 1 registers the nickname of its payload under a new user id and returns that id;
 * 105 adds the stats of its payload (NetworkSession.writeStats) to the user's totals; 3 returns the
 * ranking by items picked up: byte count, int own position, then per row int position, prefixed
 * nickname, prefixed description (the play time), int score; the top 6, and the user's own row last
 * when it is past 6.
 *
 * Start: java -cp "target/classes:$(cat target/classpath.txt)" pg.GameServer [port, 8642]
 */
package pg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import game.playw.ninja2.Mid;

public class GameServer
{
	/** A registered player and the sums of the stats it sent. */
	static class Player
	{
		final String nickname;
		long seconds;
		int items;
		int levels;
		int livesLost;

		Player(String nickname)
		{
			this.nickname = nickname;
		}
	}

	/** The players by user id, and in the order they registered. */
	private final Map<String, Player> players = new HashMap<>();
	private final List<Player> registered = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		start(port);
		System.out.println("game server stand-in on localhost:" + port);
	}

	/** Starts a server on the port of this machine's localhost. */
	public static HttpServer start(int port) throws IOException
	{
		GameServer server = new GameServer();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		http.createContext("/pg/miext", exchange -> {
			byte[] reply;
			try (InputStream in = exchange.getRequestBody())
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				reply = server.answer(body.toByteArray());
			} catch (IOException | RuntimeException e)
			{
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		http.start();
		return http;
	}

	synchronized byte[] answer(byte[] frame) throws IOException
	{
		int at = 0;
		while (frame[at] != 5 || frame[at + 1] != 5 || frame[at + 2] != 5)
			at++;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, at + 3, frame.length - at - 3));
		byte[] packet = new byte[in.readInt()];
		in.readFully(packet);
		// decrypted data is zero-padded to 8 bytes: the fields are read in order
		DataInputStream request = new DataInputStream(new ByteArrayInputStream(Mid.decrypt(packet)));
		request.readInt();
		int command = request.readShort();
		request.skipBytes(3);
		Mid.readPrefixedString(request);
		Player player = players.get(Mid.readPrefixedString(request));
		Mid.readPrefixedString(request);
		request.readLong();

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		int status = 0;
		if (command == 1)
		{
			String id = Integer.toString(registered.size() + 1);
			Player added = new Player(Mid.readPrefixedString(request));
			players.put(id, added);
			registered.add(added);
			out.write(Mid.toPrefixedBytes(id));
		} else if (player == null)
		{
			// unknown user, or unknown command
			status = 1;
		} else if (command == 105)
		{
			request.skipBytes(2);
			player.seconds += request.readLong();
			player.items += request.readInt();
			player.levels += request.readInt();
			player.livesLost += request.readInt();
		} else if (command == 3)
		{
			writeRanking(out, player);
		} else
		{
			status = 1;
		}

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(reply);
		body.writeInt(1 + data.size());
		body.writeByte(status);
		data.writeTo(body);
		byte[] encrypted = Mid.encrypt(reply.toByteArray());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream framed = new DataOutputStream(answer);
		framed.write(new byte[] { 5, 5, 5 });
		framed.writeInt(encrypted.length);
		framed.write(encrypted);
		return answer.toByteArray();
	}

	private void writeRanking(DataOutputStream out, Player own) throws IOException
	{
		List<Player> ranked = new ArrayList<>(registered);
		// a stable sort: with equal items the earlier registration ranks first
		ranked.sort((a, b) -> Integer.compare(b.items, a.items));
		int ownPosition = ranked.indexOf(own) + 1;
		int rows = Math.min(6, ranked.size());
		out.writeByte(ownPosition > 6 ? rows + 1 : rows);
		out.writeInt(ownPosition);
		for (int i = 0; i < rows; i++)
			writeRow(out, i + 1, ranked.get(i));
		if (ownPosition > 6)
			writeRow(out, ownPosition, own);
	}

	private static void writeRow(DataOutputStream out, int position, Player player) throws IOException
	{
		out.writeInt(position);
		out.write(Mid.toPrefixedBytes(player.nickname));
		out.write(Mid.toPrefixedBytes(player.seconds / 60 + ":" + (player.seconds % 60 < 10 ? "0" : "") + player.seconds % 60));
		out.writeInt(player.items);
	}
}
