/*
 * Plays network games between the client, logged in once as alice, and scripted peers that speak
 * the protocol to the local server at /atlanticbattle. Each test begins and ends on alice's
 * network menu, since the login, the emulator and NetworkClient's static state carry over from
 * test to test. Peers create or join games, relay fleets and shots as command 811 payloads and
 * poll with await for what alice sends; alice acts through key presses and screen taps.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Battle.*;
import static unnamed.Emulator.*;
import static unnamed.Peer.chunk;
import static unnamed.Peer.find;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {
	/** A classic fleet, rows 0, 2, 4 and 6: ships of 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 cells. */
	static final int[][] FLEET = { { 0, 0, 4 }, { 0, 2, 3 }, { 4, 2, 3 }, { 0, 4, 2 }, { 3, 4, 2 }, { 6, 4, 2 },
			{ 0, 6, 1 }, { 2, 6, 1 }, { 4, 6, 1 }, { 6, 6, 1 } };

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer("/atlanticbattle");
		startToMenu(RIGHT_SOFT);
		// Registers alice once for the whole class, choosing the first entry of the form's third
		// item.
		choose(ResourceStrings.get("mult_game"));
		Form login = form(ResourceStrings.get("login"));
		field(login, ResourceStrings.get("u_name")).setString("alice");
		field(login, ResourceStrings.get("pswd")).setString("secret");
		((ChoiceGroup) login.get(2)).setSelectedIndex(0, true);
		command("OK");
		waitFor("the network menu", () -> MainMenu.menuState == 3);
		menu(MainMenu.class);
	}

	@AfterClass
	public static void stop() {
		Peer.stopServer();
	}

	/** The placed fleet's cells, as Board.saveState sends them: [1, cells]. */
	static byte[] fleet() {
		// 401 bytes: a leading 1, then four bytes per cell for the 100 cells row by row, with only
		// each cell's low byte set. The 4-cell ship at (0,0) writes 4<<1 = 8 at index 1 and 8 |
		// 2<<4 = 40 at index 13.
		byte[] board = new byte[401];
		board[0] = 1;
		for (int[] ship : FLEET)
			for (int i = 0; i < ship[2]; i++) {
				// Every ship lies along x, so states follow the horizontal pattern: 0 first, 2
				// last, 1 between, 6 for a single cell.
				int state = ship[2] == 1 ? 6 : i == 0 ? 0 : i == ship[2] - 1 ? 2 : 1;
				board[1 + 4 * (ship[1] * 10 + ship[0] + i)] = (byte) (ship[2] << 1 | state << 4);
			}
		return board;
	}

	/** Fills the create or join form (its title is the menu item's) and sends it. */
	static void submit(String item, String title, int choice, String opponent) {
		choose(ResourceStrings.get(item));
		Form form = form(ResourceStrings.get(title));
		((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
		field(form, ResourceStrings.get("opponent")).setString(opponent);
		command("OK");
	}

	static GameScreen create(int type, String invited) {
		submit("create_game", "create_game_label", type, invited);
		return placement();
	}

	static GameScreen join(int how, String opponent) {
		submit("join_game", "join_game", how, opponent);
		// Joining by name (how 1) leads to an error box or a saved game rather than placement, so
		// the caller waits for what follows.
		return how == 0 ? placement() : null;
	}

	/** Ends the game from the in-game menu and goes back to the network menu. */
	static void finishToNetworkMenu() {
		finish();
		toNetworkMenu();
	}

	/** From the main menu to the network menu of the logged-in player. */
	static void toNetworkMenu() {
		choose(ResourceStrings.get("mult_game"));
		waitFor("the network menu", () -> MainMenu.menuState == 3);
		menu(MainMenu.class);
	}

	static List<DataChunk> create(Peer peer, int type) throws Exception {
		// Command 804 creates a game; the single byte in chunk 802 is its type, which shows up as
		// BattleState.gameMode for the joiner.
		return peer.command(804, chunk(800, 4, 1), chunk(801, 6, "1.0.0"), chunk(802, 7, new byte[] { (byte) type }), chunk(805, 4, 0));
	}

	@Test
	public void createdGamesAreJoinedByAnyOrTheInvitedPlayer() throws Exception {
		GameScreen game = create(1, "");
		assertEquals(1, BattleState.gameMode);
		// Command 806 with 807 set to 809 joins any open game; the answer carries the type in
		// chunk 17 and the creator's name in 16.
		List<DataChunk> joined = new Peer("CAROL").login(true).command(806, chunk(807, 4, 809));
		assertArrayEquals(new byte[] { 1 }, (byte[]) find(joined, 17));
		assertEquals("alice", find(joined, 16));
		waitFor("the opponent online", () -> "CAROL".equals(NetworkClient.opponentName) && NetworkClient.online);
		assertEquals("+CAROL: 0", game.scene.enemyLabel());
		finishToNetworkMenu();

		create(0, "dave");
		// alice invited dave, so EVE's open join is refused: the first chunk's value is 401.
		assertEquals(401, ((Integer) new Peer("EVE").login(true).command(806, chunk(807, 4, 809)).get(0).data).intValue());
		// With 807 set to 808 and chunk 803, DAVE joins as the invited player and gets type 0.
		joined = new Peer("DAVE").login(true).command(806, chunk(807, 4, 808), chunk(803, 6, ""));
		assertArrayEquals(new byte[] { 0 }, (byte[]) find(joined, 17));
		finishToNetworkMenu();
	}

	@Test
	public void joiningASavedGameNeedsTheOpponentAndAnyOpenGameIsJoined() throws Exception {
		Peer frank = new Peer("FRANK").login(true);
		create(frank, 1);
		// Joining a saved game without naming the opponent is refused with badopp.
		join(1, "");
		error(ResourceStrings.get("badopp"));
		command(ResourceStrings.get("back"));
		waitFor("the network menu", () -> MainMenu.menuState == 3);
		menu(MainMenu.class);
		GameScreen game = join(0, "");
		assertEquals("FRANK", NetworkClient.opponentName);
		assertEquals(1, BattleState.gameMode);
		assertEquals("alice", find(frank.await(16), 16));
		// LEFT_SOFT ends placement; FRANK created the game, so once his fleet arrives it is his
		// move (state 9).
		press(LEFT_SOFT);
		frank.relay(fleet());
		waitFor("the opponent's move", () -> BattleState.state == 9);
		int[] miss = findCell(game.scene.userBoard, false);
		// A shot payload is 13, x, y; findCell picks an empty, unshot cell of alice's board, so it
		// misses and the turn passes back.
		frank.relay((byte) 13, (byte) miss[0], (byte) miss[1]);
		awaitPlayersMove(game);
		finishToNetworkMenu();

		// Rejoining by FRANK's name restores the saved game straight at alice's move (state 4),
		// with his earlier miss still marked.
		join(1, "frank");
		waitFor("the saved game", () -> current() == com.lanlatix.midlets.atlanticbattle.GameMIDlet.session && BattleState.state == 4);
		GameScreen saved = (GameScreen) current();
		assertTrue(shot(saved.scene.userBoard, miss[0], miss[1]));
		assertEquals(1, BattleState.gameMode);
		assertTrue(saved.scene.enemyLabel().startsWith("+FRANK"));
		finishToNetworkMenu();
	}

	@Test
	public void theCreatorMovesFirstAndShotsReachBothBoardsUntilTheWinnerSeesWin() throws Exception {
		GameScreen game = create(0, "");
		Peer gina = new Peer("GINA").login(true);
		gina.command(806, chunk(807, 4, 809));
		gina.relay(fleet());
		// alice created this game, so once both fleets are in she moves first, and GINA's poll
		// receives 811 with payload 2.
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		assertArrayEquals(new byte[] { 2 }, (byte[]) find(gina.await(811), 811));
		Board enemy = game.scene.enemyBoard, own = game.scene.userBoard;

		// (0,0) is the first cell of GINA's 4-cell ship, so state 7 marks a hit and alice shoots
		// again; (9,9) lies outside FLEET's rows and columns, so state 6 marks a miss.
		tap(0, 0);
		waitFor("a hit", () -> BattleState.state == 7);
		awaitPlayersMove(game);
		tap(9, 9);
		waitFor("a miss", () -> BattleState.state == 6);
		byte[] shot = (byte[]) find(gina.await(811), 811);
		assertEquals(13, shot[0]);
		int[] miss = findCell(own, false);
		// A miss on alice's board is relayed back as the coordinates and four zero cell bytes.
		byte[] answer = (byte[]) find(gina.relay((byte) 13, (byte) miss[0], (byte) miss[1]), 811);
		assertArrayEquals(new byte[] { 13, (byte) miss[0], (byte) miss[1], 0, 0, 0, 0 }, answer);
		waitFor("the opponent's shot", () -> shot(own, miss[0], miss[1]));

		// Shoots every remaining cell of GINA's fleet, skipping (0,0); each hit keeps the turn, so
		// the loop only waits for alice's move.
		for (int[] ship : FLEET)
			for (int i = 0; i < ship[2]; i++) {
				int x = ship[0] + i, y = ship[1];
				if (!shot(enemy, x, y)) {
					awaitPlayersMove(game);
					tap(x, y);
					waitFor("the hit", () -> shot(enemy, x, y));
				}
			}
		waitFor("win", () -> BattleState.state == 13);
		// Payload 14 asks for the winner's fleet; mask 0x7E keeps the length and state bits and
		// drops the shot bit 0x80 set during play.
		byte[] fleet = (byte[]) find(gina.relay((byte) 14), 811);
		assertEquals(14, fleet[0]);
		for (int i = 0; i < 100; i++)
			assertEquals("the winner's placed fleet", own.cells[i / 10][i % 10] & 0x7E, fleet[1 + 4 * i] & 0x7E);
		leaveEndedGame(game);
		toNetworkMenu();
	}

	@Test
	public void theLoserSeesTheWinnersFleetAndMessagesReachTheGame() throws Exception {
		Peer ivan = new Peer("IVAN").login(true);
		create(ivan, 0);
		GameScreen game = join(0, "");
		ivan.relay(fleet());
		press(LEFT_SOFT);
		waitFor("the opponent's move", () -> BattleState.state == 9);

		// Command 300 delivers a message during the game, which shows as a popup, a queued message
		// and an icon.
		ivan.command(300, chunk(302, 6, "Alice"), chunk(303, 5, new Long(0)), chunk(304, 6, "READY?"));
		waitFor("the message popup", () -> NetworkClient.queueSize == 1 && game.dialog != null && GameScreen.messageIcon != null);
		waitFor("the popup to close", () -> game.dialog == null);
		press(LEFT_SOFT);
		waitFor("the message menu", () -> MainMenu.menuState == 4);
		menu(MainMenu.class);
		press(RIGHT_SOFT);
		waitFor("the game", () -> current() == game);

		Board own = game.scene.userBoard;
		// IVAN shoots each cell of alice's board with a non-zero length; after the last one alice
		// has lost (state 14) and is shown the enemy board.
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (length(own, x, y) != 0)
					ivan.relay((byte) 13, (byte) x, (byte) y);
		waitFor("the winner's fleet", () -> BattleState.state == 14 && game.board == game.scene.enemyBoard
				&& length(game.scene.enemyBoard, 3, 0) == 4);
		byte[] fleet = fleet();
		for (int i = 0; i < 100; i++)
			assertEquals(fleet[1 + 4 * i], (byte) game.scene.enemyBoard.cells[i / 10][i % 10]);
		leaveEndedGame(game);
		toNetworkMenu();
		choose(ResourceStrings.get("msg"));
		waitFor("the message menu", () -> MainMenu.menuState == 4);
		choose(ResourceStrings.get("read"));
		menu(MenuScreen.class);
		press(SELECT);
		// The title is the sender's name, two spaces and the formatted time 0 sent in command 300.
		Form read = form("IVAN  " + DataUtil.formatDate(0));
		assertEquals("READY?", text(read));
		command(ResourceStrings.get("answer"));
		Form answer = form(ResourceStrings.get("msg"));
		assertEquals("ivan", field(answer, ResourceStrings.get("to")).getString());
		command(ResourceStrings.get("cancel"));
		waitFor("the network menu", () -> MainMenu.menuState == 3 && current() instanceof MainMenu);
		menu(MainMenu.class);
	}

	@Test
	public void theLastOfALongListOfMessagesIsRead() throws Exception {
		Peer jack = new Peer("JACK").login(true);
		for (int i = 1; i <= 12; i++)
			jack.command(300, chunk(302, 6, "alice"), chunk(303, 5, new Long(0)), chunk(304, 6, "NUMBER " + i));
		waitFor("the messages", () -> NetworkClient.queueSize == 12);
		choose(ResourceStrings.get("msg"));
		waitFor("the message menu", () -> MainMenu.menuState == 4);
		choose(ResourceStrings.get("read"));
		MenuScreen list = menu(MenuScreen.class);
		// UP from the first of the 12 messages wraps to the last, index 11, which must scroll the
		// list past its first page.
		press(UP);
		waitFor("the last message", () -> list.selectedIndex == 11);
		assertTrue("scrolled past the first screen", list.firstVisible >= list.pageRows);
		press(SELECT);
		assertEquals("NUMBER 12", text(form("JACK  " + DataUtil.formatDate(0))));
		// Emptying NetworkClient's static queue keeps these messages out of later tests.
		while (NetworkClient.queueSize > 0)
			NetworkClient.dequeue(0);
		command("OK");
		waitFor("the network menu", () -> MainMenu.menuState == 3 && current() instanceof MainMenu);
		menu(MainMenu.class);
	}

	@Test
	public void aWrittenMessageReachesTheNamedPlayer() throws Exception {
		Peer hank = new Peer("HANK").login(true);
		choose(ResourceStrings.get("msg"));
		Form write = form(ResourceStrings.get("msg"));
		command(ResourceStrings.get("send"));
		error(ResourceStrings.get("badmsg"));
		field(write, ResourceStrings.get("to")).setString("hank");
		((TextField) write.get(1)).setString("HELLO HANK");
		command(ResourceStrings.get("send"));
		waitFor("the network menu", () -> current() instanceof MainMenu);
		List<DataChunk> message = hank.await(300);
		// find returns the chunk after command 300, the sender; the text is the last chunk.
		assertEquals("alice", find(message, 300));
		assertEquals("HELLO HANK", message.get(message.size() - 1).data);
	}
}
