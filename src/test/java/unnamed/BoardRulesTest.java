/*
 * Checks Board's placement and shot rules directly, on boards built in the test rather than
 * through key presses. The class first starts the emulator and a single game, so the game's shared
 * state exists before any Board is made. Each ship is held by writing pieceBits by hand, then fits
 * and place try a spot for it under the mode in the static BattleState.gameMode.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardRulesTest {
	private static final int HORIZONTAL = 0, VERTICAL = 5;

	@BeforeClass
	public static void startAGame() {
		startToMenu(RIGHT_SOFT);
		Battle.newGame();
	}

	/**
	 * BattleState.gameMode is static and outlives each test, so it goes back to classic (0) after
	 * every one; a test that sets 1 would otherwise change the next.
	 */
	@After
	public void classicRules() {
		BattleState.gameMode = 0;
	}

	/** Holds a ship of the given length, as Board.buildPiece makes it. */
	static void hold(Board board, int length, int orientation) {
		board.pieceBits = new int[4];
		for (int i = 0; i < length; i++) {
			// Each cell packs length << 1 (read back with mask 0xE) and a state << 4: a horizontal
			// 2-cell ship gives 4, then 2<<1 | 2<<4 = 36; a vertical 3-cell one gives 86, 70, 54;
			// a 1-cell ship gives 98.
			int state = length == 1 ? 6 : orientation == HORIZONTAL ? (i == 0 ? 0 : i == length - 1 ? 2 : 1) : (i == 0 ? 5 : i == length - 1 ? 3 : 4);
			board.pieceBits[i] = length << 1 | state << 4;
		}
	}

	static Board boardWithShipAt2x2() {
		Board board = new Board("test");
		hold(board, 2, HORIZONTAL);
		assertTrue(board.place(2, 2));
		return board;
	}

	@Test
	public void classicKeepsAFreeCellAroundEveryShip() {
		BattleState.gameMode = 0;
		Board board = boardWithShipAt2x2();
		hold(board, 2, HORIZONTAL);
		assertFalse("below", board.fits(2, 3));
		assertFalse("right after", board.fits(4, 2));
		assertFalse("diagonal", board.fits(4, 3));
		assertFalse("left before", board.fits(0, 1));
		assertTrue(board.fits(5, 2));
		assertTrue(board.fits(0, 4));
		assertFalse("off the board", board.fits(9, 0));
		hold(board, 3, VERTICAL);
		assertFalse("vertical touching", board.fits(1, 3));
		assertFalse("vertical off the board", board.fits(0, 8));
		assertTrue(board.place(0, 4));
		assertEquals(3, (board.cells[6][0] & 0xE) >> 1);
	}

	@Test
	public void freeLetsShipsTouchButNotOverlap() {
		BattleState.gameMode = 1;
		Board board = boardWithShipAt2x2();
		hold(board, 2, HORIZONTAL);
		assertTrue(board.fits(2, 3));
		assertTrue(board.fits(4, 2));
		assertFalse("overlap", board.fits(3, 2));
		assertFalse(board.place(1, 2));
		assertTrue(board.place(4, 2));
	}

	/**
	 * Builds a six-byte shot: x, y, then the cell's int, low byte first.
	 */
	static byte[] shotAt(Board board, int x, int y) {
		int cell = board.cells[y][x];
		return new byte[] { (byte) x, (byte) y, (byte) cell, (byte) (cell >> 8), (byte) (cell >> 16), (byte) (cell >> 24) };
	}

	@Test
	public void aShotMissesHitsOrSinks() {
		Board board = boardWithShipAt2x2();
		hold(board, 3, VERTICAL);
		assertTrue(board.place(7, 5));
		hold(board, 1, HORIZONTAL);
		assertTrue(board.place(0, 9));
		assertEquals("miss", 0, board.restoreCell(shotAt(board, 5, 5)));
		assertEquals("filled", 0x80, board.cells[5][5] & 0x80);
		assertEquals("hit", 1, board.restoreCell(shotAt(board, 3, 2)));
		assertEquals("sunk", 2, board.restoreCell(shotAt(board, 2, 2)));
		assertEquals("vertical hit", 1, board.restoreCell(shotAt(board, 7, 7)));
		assertEquals("vertical hit", 1, board.restoreCell(shotAt(board, 7, 5)));
		assertEquals("vertical sunk", 2, board.restoreCell(shotAt(board, 7, 6)));
		assertEquals("one cell ship sunk", 2, board.restoreCell(shotAt(board, 0, 9)));
		assertEquals("off the board", 0, board.restoreCell(new byte[] { 10, 0, 0, 0, 0, 0 }));
	}
}
