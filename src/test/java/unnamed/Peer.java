package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The second player, sending the protocol's requests to the game server stand-in, which it starts. */
final class Peer {
	/**
	 * Port 8686 is also the login form's default port.
	 */
	static final String URL = "http://localhost:8686/atlanticbattle";
	private static Process server;

	final String name;
	long session;

	Peer(String name) {
		this.name = name;
	}

	/** Starts the stand-in at the given path ("/" answers every path). */
	static void startServer(String path) throws Exception {
		// Starts stubs/GameServer.java from source with the same JDK as the tests, sharing their
		// console.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/GameServer.java",
				"8686", path).inheritIO().start();
		long deadline = System.currentTimeMillis() + 30000;
		// Tries to connect every 100 ms, for up to 30 s, until the port accepts.
		while (true) {
			try (Socket socket = new Socket("localhost", 8686)) {
				return;
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > deadline)
					fail("the game server stand-in did not start");
				Thread.sleep(100);
			}
		}
	}

	static void stopServer() {
		server.destroy();
	}

	static DataChunk chunk(int tag, int type, Object value) {
		return new DataChunk(tag, type, 0, value);
	}

	/** Posts the command and its arguments, after this player's session, and returns the answer's chunks. */
	List<DataChunk> command(int command, DataChunk... args) throws Exception {
		PacketWriter request = new PacketWriter();
		// Before login the session is 0, so the first chunk is tag 2 with "0.1". After login it is
		// tag 3 with the session id.
		request.write(session == 0 ? chunk(2, 6, "0.1") : chunk(3, 5, new Long(session)));
		request.write(chunk(4, 4, new Integer(command)));
		for (DataChunk c : args)
			request.write(c);
		HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			request.writeTo(out);
		}
		// Any status other than 200 fails the test.
		assertEquals(200, connection.getResponseCode());
		List<DataChunk> answer = new ArrayList<>();
		try (InputStream in = connection.getInputStream()) {
			// Chunks are read until readChunk returns null at the end of the answer.
			for (DataChunk c = MessageCodec.readChunk(in); c != null; c = MessageCodec.readChunk(in))
				answer.add(c);
		}
		return answer;
	}

	/** Registers, or logs in if registered before. */
	Peer login(boolean register) throws Exception {
		List<DataChunk> answer = command(register ? 7 : 6, chunk(8, 6, name), chunk(9, 6, "secret"));
		// On success the first chunk holds 14 and the second the session id.
		assertEquals("logged in: " + answer.size(), 14, ((Integer) answer.get(0).data).intValue());
		session = ((Long) answer.get(1).data).longValue();
		return this;
	}

	List<DataChunk> relay(byte... payload) throws Exception {
		return command(811, chunk(802, 7, payload));
	}

	/** The payload of the first answer to the given command, or null. */
	static Object find(List<DataChunk> answer, int command) {
		// Stops one short of the end, so a command tag always has a following chunk to return.
		for (int i = 0; i + 1 < answer.size(); i++)
			if (answer.get(i).tag == 4 && ((Integer) answer.get(i).data).intValue() == command)
				return answer.get(i + 1).data;
		return null;
	}

	/** Polls with keep-alives until an answer holds the command; returns that answer. */
	List<DataChunk> await(int command) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			// Command 13 is the poll, sent every 200 ms.
			List<DataChunk> answer = command(13);
			if (find(answer, command) != null)
				return answer;
			Thread.sleep(200);
		}
		fail(name + " got no " + command);
		// Never reached, because fail throws.
		return null;
	}
}
