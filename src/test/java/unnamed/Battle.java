package unnamed;

import static unnamed.Emulator.*;

import org.microemu.MIDletBridge;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

/** Plays a single game with the device's keys. */
final class Battle {
	static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;

	private Battle() {
	}

	/** From the main menu: Single game, then New; waits for the placement screen. */
	static GameScreen newGame() {
		press(SELECT);
		// menuState 2 is the single game menu. waitFor polls every 20 ms and fails after 30 s.
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		menu(MainMenu.class);
		press(SELECT);
		return placement();
	}

	/** Waits for the placement screen and its popup to close. */
	static GameScreen placement() {
		// A GameScreen shown while BattleState.state is 2 is the placement screen.
		waitFor("the placement screen", () -> current() instanceof GameScreen && BattleState.state == 2);
		GameScreen game = GameMIDlet.session;
		// Wait for the popup to appear first. Otherwise the close check could pass before the
		// popup is shown.
		waitFor("the popup", () -> game.dialog != null);
		waitFor("the popup to close", () -> game.dialog == null);
		return game;
	}

	/** Opens the in-game menu. */
	static MainMenu openGameMenu() {
		waitFor("the popup to close", () -> GameMIDlet.session.dialog == null);
		press(RIGHT_SOFT);
		// The in-game menu may report menuState 2 or 3.
		waitFor("the in-game menu", () -> MainMenu.inGame && (MainMenu.menuState == 2 || MainMenu.menuState == 3));
		return menu(MainMenu.class);
	}

	/** Ends the game from the in-game menu: Finish, yes; waits for the main menu. */
	static void finish() {
		openGameMenu();
		choose(ResourceStrings.get("finish"));
		menu(ConfirmDialog.class);
		press(LEFT_SOFT);
		waitFor("game over", () -> BattleState.state == 15);
		waitFor("the main menu", () -> MainMenu.menuState == 1 && !MainMenu.inGame);
		menu(MainMenu.class);
	}

	/** Selects the main menu's or a submenu's item with the given label. */
	static void choose(String label) {
		MainMenu menu = menu(MainMenu.class);
		// Labels must match exactly. Each DOWN waits for the selection to move, so no press is
		// lost or counted twice.
		while (!menu.getItemText(menu.selectedIndex).equals(label)) {
			int before = menu.selectedIndex;
			press(DOWN);
			waitFor("the menu to move", () -> menu.selectedIndex != before);
		}
		press(SELECT);
	}

	static int length(Board board, int x, int y) {
		// Cells are indexed [y][x], and bits 1–3 hold the ship length. For example, 0x24 & 0xE =
		// 4, and 4 >> 1 = 2.
		return (board.cells[y][x] & 0xE) >> 1;
	}

	static boolean shot(Board board, int x, int y) {
		// Bit 0x80 marks a cell that has been shot.
		return (board.cells[y][x] & 0x80) != 0;
	}

	/** Moves the cursor cell by cell to (x, y). */
	static void moveTo(GameScreen game, int x, int y) {
		while (game.cursor.startX != x || game.cursor.startY != y) {
			// The cursor moves along x first, then along y, one cell per press.
			int key = game.cursor.startX < x ? RIGHT : game.cursor.startX > x ? LEFT : game.cursor.startY < y ? DOWN : UP;
			int fromX = game.cursor.startX, fromY = game.cursor.startY;
			press(key);
			// Also wait for the move animation to end, so the next key is taken.
			waitFor("the cursor to move", () -> (game.cursor.startX != fromX || game.cursor.startY != fromY) && !game.cursor.moving);
		}
	}

	/** The first enemy cell, unshot, with a ship on it or without one. */
	static int[] findCell(Board board, boolean ship) {
		// Scans row by row, so the lowest y wins, then the lowest x. Returns null when no cell
		// matches.
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				if (!shot(board, x, y) && (length(board, x, y) != 0) == ship) {
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	/** After the end of a game: a key closes its popup, once fully open, and another goes back to the main menu. */
	static void leaveEndedGame(GameScreen game) {
		waitFor("the popup", () -> game.dialog != null);
		// A press before the popup is fully open does nothing, so SELECT repeats every 300 ms for
		// up to 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		while (game.dialog != null && System.currentTimeMillis() < deadline) {
			press(SELECT);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		waitFor("the popup to close", () -> game.dialog == null);
		press(SELECT);
		waitFor("the main menu", () -> MainMenu.menuState == 1 && !MainMenu.inGame);
		menu(MainMenu.class);
	}

	/** Taps an enemy cell: the cursor goes there and fires. */
	static void tap(int x, int y) {
		// Adding 8 pixels aims inside the cell rather than at its corner.
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(Board.cellX(x) + 8, Board.cellY(y) + 8);
	}

	/** Waits until it is the player's move; a key brings the enemy board back after the computer's shots. */
	static void awaitPlayersMove(GameScreen game) {
		waitFor("the player's move", () -> BattleState.state == 4 && BattleState.phase == 3 && game.dialog == null);
		// After the computer's shots the own board may be shown. UP switches back to the enemy
		// board.
		if (game.board != game.scene.enemyBoard) {
			press(UP);
			waitFor("the enemy board", () -> game.board == game.scene.enemyBoard);
		}
	}
}
