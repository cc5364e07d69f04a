/*
 * Plays single games through the emulator by pressing keys and tapping cells, then checks the
 * game's shared static state (BattleState phase and state, SettingsStore, SaveManager) and the
 * boards' bit-flag cell arrays. The MIDlet is started once for the class, so all tests share one
 * running instance and its statics. For that reason each test puts back what it changes, such as
 * the difficulty, the game mode or the record store manager, and closes its game before ending so
 * the next test starts from the menus.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Battle.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class SingleGameTest {

	@BeforeClass
	public static void startMidlet() {
		// Runs once for the whole class, so every test starts from the menu this leaves and any
		// state a test leaves behind reaches the next one.
		startToMenu(RIGHT_SOFT);
	}

	@Test
	public void placementShowsTheFleetAndMovesTurnsAndDropsShips() {
		GameScreen game = newGame();
		Board own = game.scene.userBoard;
		// Counts cells by the ship length stored in them, with index 0 for water; a standard fleet
		// gives 80 water cells, 4 one-cell ships (4 cells), 3 two-cell ships (6), 2 three-cell
		// ships (6) and 1 four-cell ship (4), which is 20 ship cells.
		int[] ships = new int[5];
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				ships[length(own, x, y)]++;
		assertArrayEquals(new int[] { 80, 4, 6, 6, 4 }, ships);
		int[] ship = findCell(own, true);
		moveTo(game, ship[0], ship[1]);
		// SELECT on a ship cell picks the ship up, which is placement phase 2; phase 1 is free
		// placement again.
		press(SELECT);
		waitFor("the ship to be held", () -> BattleState.phase == 2);
		int width = own.getWidth(), height = own.getHeight();
		// KEY_0 turns the held ship, so its width and height swap, for example 1x3 becomes 3x1.
		press(KEY_0);
		waitFor("the ship to turn", () -> own.getWidth() == height && own.getHeight() == width);
		int[] good = spot(own, true);
		if (good == null) { // the turned ship fits nowhere: turn it back
			press(KEY_0);
			waitFor("the ship to turn back", () -> own.getWidth() == width);
			good = spot(own, true);
		}
		// The first anchor cell where the held ship does not fit; dropping there must only turn
		// the outline red and keep the ship held in phase 2.
		int[] bad = spot(own, false);
		moveTo(game, bad[0], bad[1]);
		press(SELECT);
		waitFor("the red outline", () -> own.color == 0xFF0000);
		assertEquals(2, BattleState.phase);
		moveTo(game, good[0], good[1]);
		// KEY_5 drops the ship at the fitting anchor; the anchor cell must then hold a ship
		// length.
		press(KEY_5);
		waitFor("the ship to drop", () -> BattleState.phase == 1);
		assertNotEquals(0, length(own, good[0], good[1]));
		// Compared without the animation bits, so only a real new placement counts as a change
		// after KEY_1.
		int[][] before = masked(own.cells);
		press(KEY_1);
		waitFor("a new fleet", () -> !java.util.Arrays.deepEquals(before, masked(own.cells)));
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		Board enemy = game.scene.enemyBoard;
		int cells = 0;
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (length(enemy, x, y) != 0) {
					cells++;
					// Bit 0 set on an enemy cell means it is hidden; every one of the 20 enemy
					// ship cells must start hidden.
					assertEquals("hidden", 1, enemy.cells[y][x] & 1);
				}
		assertEquals(20, cells);
		finish();
	}

	@Test
	public void onEasyTheSideThatMissesLosesTheMove() {
		GameScreen game = newGame();
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		Board enemy = game.scene.enemyBoard, own = game.scene.userBoard;
		int[] hit = findCell(enemy, true);
		moveTo(game, hit[0], hit[1]);
		press(SELECT);
		// A hit ends in state 7 or 8 and the move comes back to the player, so the own board is
		// still unshot.
		waitFor("the hit", () -> BattleState.state == 7 || BattleState.state == 8);
		awaitPlayersMove(game);
		assertTrue(shot(enemy, hit[0], hit[1]));
		assertNull(findShot(own));
		int[] miss = findCell(enemy, false);
		moveTo(game, miss[0], miss[1]);
		// KEY_1 toggles the 0x4000 mark on the cursor cell without shooting; pressing it twice
		// must clear the mark again.
		press(KEY_1);
		waitFor("the mark", () -> (enemy.cells[miss[1]][miss[0]] & 0x4000) != 0);
		press(KEY_1);
		waitFor("the mark to go", () -> (enemy.cells[miss[1]][miss[0]] & 0x4000) == 0);
		// KEY_0 switches game.board between the two boards; it is pressed twice so the shot below
		// goes at the enemy board.
		press(KEY_0);
		waitFor("the own board", () -> game.board == own);
		press(KEY_0);
		waitFor("the enemy board", () -> game.board == enemy);
		press(SELECT);
		waitFor("the miss", () -> BattleState.state == 6);
		waitFor("the computer's shot", () -> findShot(own) != null);
		awaitPlayersMove(game);
		// The computer may hit several times, but its turn must end on its first miss, so exactly
		// one own water cell is shot.
		int misses = 0;
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (shot(own, x, y) && length(own, x, y) == 0)
					misses++;
		assertEquals("the computer's turn ends on one miss on an unshot cell", 1, misses);
		finish();
	}

	@Test
	public void singleGameMenuTogglesActAtOnceAndAreKept() {
		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		MainMenu menu = menu(MainMenu.class);
		// With a save present the toggles sit one row lower, because the menu holds an extra
		// entry.
		int first = SaveManager.hasSave() ? 2 : 1;
		assertEquals(ResourceStrings.get("easy"), menu.getItemText(first));
		assertEquals(ResourceStrings.get("classic"), menu.getItemText(first + 1));
		choose(ResourceStrings.get("easy"));
		waitFor("hard", () -> SettingsStore.getDifficulty() == 1);
		assertEquals(ResourceStrings.get("hard"), menu.getItemText(first));
		choose(ResourceStrings.get("classic"));
		waitFor("free", () -> SettingsStore.getGameMode() == 1);
		assertEquals(ResourceStrings.get("free"), menu.getItemText(first + 1));
		// The same menu object stays current, so the toggles relabel items in place instead of
		// rebuilding the menu.
		assertSame(menu, menu(MainMenu.class));
		// Toggles both settings back to easy and classic, which the later tests expect.
		choose(ResourceStrings.get("hard"));
		choose(ResourceStrings.get("free"));
		waitFor("easy and classic", () -> SettingsStore.getDifficulty() == 0 && SettingsStore.getGameMode() == 0);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> MainMenu.menuState == 1);
		menu(MainMenu.class);
	}

	@Test
	public void gameMenuContinuesFinishesSavesAndLoadGameRestoresIt() throws Exception {
		GameScreen game = newGame();
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		int[] hit = findCell(game.scene.enemyBoard, true);
		// One hit and then one miss give both boards shots before the game is saved.
		tap(hit[0], hit[1]);
		waitFor("the hit", () -> BattleState.state == 7 || BattleState.state == 8);
		awaitPlayersMove(game);
		int[] miss = findCell(game.scene.enemyBoard, false);
		tap(miss[0], miss[1]);
		waitFor("the miss", () -> BattleState.state == 6);
		awaitPlayersMove(game);

		openGameMenu();
		choose(ResourceStrings.get("continue"));
		waitFor("the game", () -> current() == game);
		openGameMenu();
		choose(ResourceStrings.get("finish"));
		menu(ConfirmDialog.class);
		// RIGHT_SOFT answers no to the finish dialog and must lead back to the in-game menu, not
		// end the game.
		press(RIGHT_SOFT);
		waitFor("the in-game menu after no", () -> current() instanceof MainMenu && MainMenu.inGame);
		choose(ResourceStrings.get("save_game"));
		waitFor("the game", () -> current() == game && game.dialog != null);
		byte[] saved = savedGame();
		// Snapshots taken while the save popup is still up, to compare with the loaded boards
		// after the game is finished.
		int[][] own = masked(game.scene.userBoard.cells), enemy = masked(game.scene.enemyBoard.cells);
		waitFor("the popup to close", () -> game.dialog == null);
		finish();

		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		choose(ResourceStrings.get("load_game"));
		waitFor("the loaded game", () -> GameMIDlet.session != game && current() == GameMIDlet.session);
		GameScreen loaded = GameMIDlet.session;
		assertArrayEquals(own, masked(loaded.scene.userBoard.cells));
		assertArrayEquals(enemy, masked(loaded.scene.enemyBoard.cells));
		// A loaded game resumes in state 4 and phase 3, the same pair that is reached before each
		// of the player's moves elsewhere.
		assertEquals(4, BattleState.state);
		assertEquals(3, BattleState.phase);
		awaitPlayersMove(loaded);
		openGameMenu();
		choose(ResourceStrings.get("save_game"));
		waitFor("the game", () -> current() == loaded && loaded.dialog == null);
		// Saving the loaded game again must give the same first 13 bytes as the first save.
		assertArrayEquals("header", java.util.Arrays.copyOf(saved, 13), java.util.Arrays.copyOf(savedGame(), 13));

		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager store = emulator.getRecordStoreManager();
		// Wraps the emulator's manager so that every openRecordStore call throws
		// RecordStoreFullException and all other calls pass through to the real one.
		emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RecordStoreManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("openRecordStore"))
						throw new RecordStoreFullException();
					return method.invoke(store, args);
				}));
		try { // a full store: the save fails and says so
			openGameMenu();
			choose(ResourceStrings.get("save_game"));
			waitFor("the game", () -> current() == loaded && loaded.dialog != null);
			Field width = PopupBox.class.getDeclaredField("boxWidth");
			width.setAccessible(true);
			// The popup's width matches the "error" text plus 12, which shows that the failure
			// message was shown rather than a success popup.
			assertEquals(ResourceLoader.getFont(0).textWidth(ResourceStrings.get("error")) + 12, width.get(loaded.dialog));
		} finally {
			// Restored in finally, so later saves, loads and savedGame work even if an assertion
			// above fails.
			emulator.setRecordStoreManager(store);
		}
		waitFor("the popup to close", () -> loaded.dialog == null);
		finish();
	}

	@Test
	public void sinkingTheLastEnemyShipWins() {
		GameScreen game = newGame();
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		// Each hit keeps the move, so the player can shoot every remaining enemy ship cell in
		// row-major order without the computer ever shooting.
		for (int[] ship = findCell(game.scene.enemyBoard, true); ship != null; ship = findCell(game.scene.enemyBoard, true)) {
			awaitPlayersMove(game);
			int[] cell = ship;
			tap(cell[0], cell[1]);
			waitFor("the hit", () -> shot(game.scene.enemyBoard, cell[0], cell[1]));
		}
		waitFor("win", () -> BattleState.state == 13);
		// The label counts the 10 enemy ships sunk.
		assertEquals(ResourceStrings.get("player") + ": 10", game.scene.playerLabel());
		assertNull(findShot(game.scene.userBoard));
		leaveEndedGame(game);
	}

	@Test
	public void losingTheLastOwnShipRevealsTheEnemyFleet() {
		GameScreen game = newGame();
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		Board own = game.scene.userBoard;
		int[] last = null;
		// Ends on the last one-cell ship in row-major order.
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (length(own, x, y) == 1)
					last = new int[] { x, y };
		int cell = own.cells[last[1]][last[0]];
		// Holding the game's lock keeps the game thread from running between the three steps.
		synchronized (game) { // the computer's shot at the last ship cell, as SaveManager reports it
			own.shipsLeft = 1;
			BattleState.setState(9);
			// Packet bytes: x, y, the cell's low byte, the cell's high byte, then two zero bytes.
			game.scene.onPacket(new byte[] { (byte) last[0], (byte) last[1], (byte) cell, (byte) (cell >> 8), 0, 0 });
		}
		waitFor("the enemy fleet", () -> BattleState.state == 14 && game.board == game.scene.enemyBoard);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				assertEquals("revealed", 0, game.scene.enemyBoard.cells[y][x] & 1);
		leaveEndedGame(game);
	}

	@Test
	public void theComputerShootsElsewhereWhenEveryCellAroundItsFirstHitIsShot() throws Exception {
		GameScreen game = newGame();
		press(LEFT_SOFT);
		awaitPlayersMove(game);
		Board own = game.scene.userBoard;
		int[] ship = null;
		// Scanning backwards leaves the four-cell ship's first cell in row-major order, which is
		// its top or left end.
		for (int y = 9; y >= 0; y--)
			for (int x = 9; x >= 0; x--)
				if (length(own, x, y) == 4)
					ship = new int[] { x, y };
		// If the cell to the right also belongs to the four-cell ship, the ship lies across;
		// otherwise it runs down.
		boolean across = ship[0] < 9 && length(own, ship[0] + 1, ship[1]) == 4;
		int x = ship[0] + (across ? 1 : 0), y = ship[1] + (across ? 0 : 1);
		own.cells[y][x] |= 0x80; // the first hit on the four-cell ship: its neighbours are shot, its last cell is not
		for (int[] d : new int[][] { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } })
			if (x + d[0] >= 0 && x + d[0] < 10 && y + d[1] >= 0 && y + d[1] < 10)
				own.cells[y + d[1]][x + d[0]] |= 0x80;
		// Field names and values for SaveManager's private statics, set in pairs so the computer
		// resumes from a hit at (x, y) with direction 0.
		Object[] ai = { "target", new Point(x, y), "origin", new Point(x, y), "direction", 0, "idle", false };
		for (int i = 0; i < ai.length; i += 2) {
			Field field = SaveManager.class.getDeclaredField((String) ai[i]);
			field.setAccessible(true);
			field.set(null, ai[i + 1]);
		}
		// One player miss hands the move over; the computer must then add exactly one shot
		// somewhere instead of getting stuck.
		int before = countShots(own);
		int[] miss = findCell(game.scene.enemyBoard, false);
		tap(miss[0], miss[1]);
		waitFor("the computer's shot", () -> countShots(own) == before + 1);
		finish();
	}

	@Test
	public void onHardTheComputerShootsFirstAndFollowsUpAHitNextToIt() {
		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		choose(ResourceStrings.get("easy"));
		waitFor("hard", () -> SettingsStore.getDifficulty() == 1);
		choose(ResourceStrings.get("new"));
		GameScreen game = placement();
		Board own = game.scene.userBoard, enemy = game.scene.enemyBoard;
		press(LEFT_SOFT);
		waitFor("the computer's first shot", () -> findShot(own) != null);
		// The computer has already moved, so the game is not in the player's state 4.
		assertNotEquals(4, BattleState.state);
		boolean[][] seen = new boolean[10][10];
		int[] hit = null;
		int followedUp = 0;
		// Stops after two follow-ups or after 90 seconds, whichever comes first; the assertion
		// after the loop reports the timeout.
		long deadline = System.currentTimeMillis() + 90000;
		while (followedUp < 2 && System.currentTimeMillis() < deadline) {
			int[] fresh = null;
			// Marks every newly shot own cell as seen; fresh ends as the last new one in row-major
			// order.
			for (int y = 0; y < 10; y++)
				for (int x = 0; x < 10; x++)
					if (shot(own, x, y) && !seen[y][x]) {
						seen[y][x] = true;
						fresh = new int[] { x, y };
					}
			if (fresh != null) {
				if (hit != null) { // the shot after a hit lands next to a hit ship cell
					boolean next = false;
					for (int[] d : new int[][] { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } }) {
						int x = fresh[0] + d[0], y = fresh[1] + d[1];
						next |= x >= 0 && x < 10 && y >= 0 && y < 10 && shot(own, x, y) && length(own, x, y) != 0;
					}
					assertTrue("next to the hit ship", next);
					followedUp++;
				}
				waitFor("the shot's result", () -> BattleState.state >= 10 && BattleState.state <= 12);
				// State 11 is treated as a hit, so the next fresh shot is checked against the
				// cells next to it.
				hit = BattleState.state == 11 ? fresh : null;
			} else if (BattleState.state == 4 && BattleState.phase == 3 && game.dialog == null) {
				// On the player's move, a miss hands the move back so the computer keeps shooting.
				awaitPlayersMove(game);
				int[] miss = findCell(enemy, false);
				tap(miss[0], miss[1]);
				waitFor("the miss", () -> BattleState.state != 4);
			}
			Thread.yield();
		}
		assertEquals(2, followedUp);
		finish();
		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		// Toggles back to easy, which the other tests expect.
		choose(ResourceStrings.get("hard"));
		waitFor("easy", () -> SettingsStore.getDifficulty() == 0);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> MainMenu.menuState == 1);
		menu(MainMenu.class);
	}

	static byte[] savedGame() throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("sg.db", false);
		try {
			// The store must hold exactly one record, the current save.
			assertEquals(1, store.getNumRecords());
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The cells without the animation counter, which keeps turning on hit cells. */
	static int[][] masked(int[][] cells) {
		int[][] result = new int[10][10];
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				result[y][x] = cells[y][x] & ~0x3800;
		return result;
	}

	/**
	 * Returns the first anchor in row-major order whose fits() result equals the flag, or null
	 * when there is none, a case the placement test relies on.
	 */
	static int[] spot(Board board, boolean fits) {
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (board.fits(x, y) == fits)
					return new int[] { x, y };
		return null;
	}

	static int countShots(Board board) {
		int shots = 0;
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (shot(board, x, y))
					shots++;
		return shots;
	}

	/**
	 * Returns the first shot cell in row-major order, or null on an unshot board.
	 */
	static int[] findShot(Board board) {
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (shot(board, x, y))
					return new int[] { x, y };
		return null;
	}
}
