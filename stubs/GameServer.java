// A plain stand-in for Atlantic Battle's HTTP game server, which is not part of this
// project and is not rebuilt here. It keeps its state in memory and answers each POST
// with the chunks waiting for that player, in the client's format (unnamed.MessageCodec):
// tag (u16 LE), type (u8: 1 bool, 2 byte, 3 short, 4 int, 5 long, 6 writeUTF bytes,
// 7 raw bytes), length (u32 LE), data.
//
// Start: java stubs/GameServer.java [port] [path]     (defaults: 8686 /atlanticbattle)

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	static final int INT = 4, LONG = 5, STRING = 6, BYTES = 7;
	static final long OFFLINE_AFTER = 20000;

	static final class Player {
		final String name, password;
		final List<byte[]> waiting = new ArrayList<>(); // chunks for the player's next answer
		long lastSeen;
		boolean offline = true;
		Game game;

		Player(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	static final class Game {
		final Player creator;
		Player joiner;
		final int type;
		final String invited;
		final int[][] boards = new int[2][]; // the placed fleets, the creator's first
		final boolean[][] shots = new boolean[2][100]; // the shots at each fleet
		int turn; // the side whose move it is; the creator moves first
		boolean finished;

		Game(Player creator, int type, String invited) {
			this.creator = creator;
			this.type = type;
			this.invited = invited;
		}

		int side(Player p) {
			return p == creator ? 0 : 1;
		}

		Player other(Player p) {
			return p == creator ? joiner : creator;
		}
	}

	final Map<String, Player> players = new HashMap<>(); // by upper-case name
	final Map<Long, Player> sessions = new HashMap<>();
	final List<Game> games = new ArrayList<>();
	long nextSession = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
		String path = args.length > 1 ? args[1] : "/atlanticbattle";
		GameServer game = new GameServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, exchange -> {
			byte[] answer = game.handle(exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("Game server stand-in on http://localhost:" + port + path);
	}

	/** Runs the commands of one request; answers with their results and the chunks waiting for the player. */
	synchronized byte[] handle(byte[] request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
		Player player = null;
		int command = 0;
		Map<Integer, Object> args = new HashMap<>();
		while (in.remaining() >= 7) {
			int tag = in.getShort() & 0xFFFF, type = in.get();
			byte[] data = new byte[in.getInt()];
			in.get(data);
			if (tag == 2 || tag == 3 || tag == 4) { // a new command starts: run the one before
				player = run(player, command, args, out);
				command = 0;
				args.clear();
			}
			Object value = decode(type, data);
			if (tag == 3) {
				player = sessions.get(value);
			} else if (tag == 4) {
				command = (Integer) value;
			} else {
				args.put(tag, value);
			}
		}
		player = run(player, command, args, out);
		long now = System.currentTimeMillis();
		for (Player p : players.values()) {
			if (!p.offline && now - p.lastSeen > OFFLINE_AFTER) {
				p.offline = true;
				tellOpponent(p, 15);
			}
		}
		if (player != null) {
			for (byte[] chunks : player.waiting) {
				out.write(chunks);
			}
			player.waiting.clear();
		}
		return out.toByteArray();
	}

	Player run(Player p, int command, Map<Integer, Object> args, ByteArrayOutputStream out) throws IOException {
		if (command == 6 || command == 7) {
			return login(command == 7, (String) args.get(8), (String) args.get(9), out);
		}
		if (p == null || command == 0) {
			return p;
		}
		switch (command) {
		case 804:
			p.game = new Game(p, ((byte[]) args.get(802))[0], (Integer) args.get(805) == 1 ? (String) args.get(803) : null);
			games.add(p.game);
			break;
		case 806:
			join(p, (Integer) args.get(807), (String) args.getOrDefault(803, ""), out);
			break;
		case 811:
			relay(p, (byte[]) args.get(802), out);
			break;
		case 300:
			Player to = players.get(((String) args.get(302)).toUpperCase());
			if (to != null) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				put(message, 4, INT, le(300, 4));
				put(message, 301, STRING, utf(p.name));
				put(message, 303, LONG, le((Long) args.get(303), 8));
				put(message, 304, STRING, utf((String) args.get(304)));
				to.waiting.add(message.toByteArray());
			}
			break;
		default: // 13 keep-alive
		}
		p.lastSeen = System.currentTimeMillis();
		if (p.offline) { // back: the opponent of a game still going on hears of it
			p.offline = false;
			tellOpponent(p, 16);
		}
		return p;
	}

	Player login(boolean register, String name, String password, ByteArrayOutputStream out) throws IOException {
		Player p = players.get(name.toUpperCase());
		if (register && p != null) {
			return error(1, "NAME TAKEN", out);
		}
		if (register) {
			p = new Player(name, password);
			players.put(name.toUpperCase(), p);
		} else if (p == null || !p.password.equals(password)) {
			return error(2, "WRONG NAME OR PASSWORD", out);
		}
		long session = nextSession++;
		sessions.put(session, p);
		put(out, 4, INT, le(14, 4));
		put(out, 3, LONG, le(session, 8));
		return run(p, 13, new HashMap<>(), out);
	}

	void join(Player p, int how, String named, ByteArrayOutputStream out) throws IOException {
		Game found = null;
		for (Game g : games) {
			if (g.finished) {
				continue;
			}
			Player creator = g.creator;
			if (how == 810 ? (creator == p && g.joiner != null && g.joiner.name.equalsIgnoreCase(named))
					|| (g.joiner == p && creator.name.equalsIgnoreCase(named))
					: g.joiner == null && creator != p && (how == 808
							? p.name.equalsIgnoreCase(g.invited) && (named.isEmpty() || creator.name.equalsIgnoreCase(named))
							: g.invited == null)) {
				found = g;
			}
		}
		if (found == null) {
			error(3, "NO GAME TO JOIN", out);
			return;
		}
		p.game = found;
		if (how != 810) {
			found.joiner = p;
			put(out, 4, INT, le(17, 4));
			put(out, 802, BYTES, new byte[] { (byte) found.type });
		}
		Player other = found.other(p);
		put(out, 4, INT, le(other.offline ? 15 : 16, 4));
		put(out, 803, STRING, utf(other.name));
		tellOpponent(p, 16);
		if (how == 810) {
			int s = found.side(p), o = 1 - s;
			byte[] saved = new byte[806];
			saved[0] = 8;
			saved[1] = (byte) found.type;
			saved[2] = (byte) (found.turn == s ? 5 : 6);
			saved[3] = (byte) (found.boards[s] == null ? 2 : found.boards[o] == null ? 3 : 1);
			saved[4] = (byte) afloat(found.boards[s], found.shots[s]);
			saved[5] = (byte) afloat(found.boards[o], found.shots[o]);
			for (int i = 0; i < 100; i++) {
				System.arraycopy(le(seen(found.boards[s], found.shots[s], i, true), 4), 0, saved, 6 + 4 * i, 4);
				System.arraycopy(le(seen(found.boards[o], found.shots[o], i, false), 4), 0, saved, 406 + 4 * i, 4);
			}
			put(out, 4, INT, le(18, 4));
			put(out, 802, BYTES, saved);
		}
	}

	void relay(Player p, byte[] data, ByteArrayOutputStream out) throws IOException {
		Game g = p.game;
		if (g == null || g.finished) {
			return;
		}
		int s = g.side(p), o = 1 - s;
		Player other = g.other(p);
		switch (data[0]) {
		case 1: // a placed fleet: the game starts once both are in
			g.boards[s] = new int[100];
			for (int i = 0; i < 100; i++) {
				g.boards[s][i] = ByteBuffer.wrap(data, 1 + 4 * i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
			if (g.boards[o] != null) {
				send(p, other, new byte[] { 2 }, out);
			}
			break;
		case 13: // a shot at the other fleet; a miss passes the move
			int x = data[1], y = data[2], cell = g.boards[o][y * 10 + x];
			g.shots[o][y * 10 + x] = true;
			if ((cell & 0xE) == 0) {
				g.turn = o;
			}
			byte[] shot = new byte[7];
			shot[0] = 13;
			shot[1] = (byte) x;
			shot[2] = (byte) y;
			System.arraycopy(le(cell, 4), 0, shot, 3, 4);
			send(p, other, shot, out);
			break;
		case 14: // the loser sees the winner's fleet
			byte[] fleet = new byte[401];
			fleet[0] = 14;
			for (int i = 0; i < 100; i++) {
				System.arraycopy(le(g.boards[o][i], 4), 0, fleet, 1 + 4 * i, 4);
			}
			put(out, 4, INT, le(811, 4));
			put(out, 802, BYTES, fleet);
			g.finished = true;
			break;
		default:
		}
	}

	/** An 811 relay for the sender at once, and for the other player with its next answer. */
	void send(Player p, Player other, byte[] payload, ByteArrayOutputStream out) throws IOException {
		ByteArrayOutputStream relay = new ByteArrayOutputStream();
		put(relay, 4, INT, le(811, 4));
		put(relay, 802, BYTES, payload);
		out.write(relay.toByteArray());
		if (other != null) {
			other.waiting.add(relay.toByteArray());
		}
	}

	void tellOpponent(Player p, int command) throws IOException {
		Player other = p.game == null || p.game.finished ? null : p.game.other(p);
		if (other != null) {
			ByteArrayOutputStream news = new ByteArrayOutputStream();
			put(news, 4, INT, le(command, 4));
			put(news, 803, STRING, utf(p.name));
			other.waiting.add(news.toByteArray());
		}
	}

	static Player error(int code, String message, ByteArrayOutputStream out) throws IOException {
		put(out, 4, INT, le(401, 4));
		put(out, 402, INT, le(code, 4));
		put(out, 403, STRING, utf(message));
		return null;
	}

	/** A fleet's cell as its owner or the shooter knows it after the shots. */
	static int seen(int[] board, boolean[] shots, int i, boolean own) {
		int cell = board == null ? 0 : board[i];
		if (!shots[i]) {
			return own ? cell : 0;
		}
		return (cell & 0xE) == 0 ? cell | 0x80 : cell | 0x80 | 0x100 | 0x200; // a miss is filled, a hit also flagged and burning
	}

	/** The ships of a fleet with a cell not yet shot. */
	static int afloat(int[] board, boolean[] shots) {
		int left = 0;
		for (int i = 0; board != null && i < 100; i++) {
			int length = (board[i] & 0xE) >> 1, state = (board[i] & 0x70) >> 4;
			if (length == 0 || (state != 0 && state != 5 && state != 6)) {
				continue; // not where a ship starts
			}
			boolean afloat = false;
			for (int k = 0; k < length; k++) {
				afloat |= !shots[state == 5 ? i + 10 * k : i + k];
			}
			left += afloat ? 1 : 0;
		}
		return board == null ? 10 : left;
	}

	static Object decode(int type, byte[] data) throws IOException {
		ByteBuffer value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		switch (type) {
		case INT:
			return value.getInt();
		case LONG:
			return value.getLong();
		case STRING:
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		default:
			return data;
		}
	}

	static void put(ByteArrayOutputStream out, int tag, int type, byte[] data) {
		out.write(tag);
		out.write(tag >> 8);
		out.write(type);
		out.writeBytes(le(data.length, 4));
		out.writeBytes(data);
	}

	static byte[] le(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	static byte[] utf(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}
}
