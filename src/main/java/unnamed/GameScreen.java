/*
 * Full-screen battle canvas that runs a fixed-rate game loop, turns key and pointer input into
 * cursor moves and board actions, and paints the board incrementally. A thread started by
 * startGame calls scene.processState on each tick of about 75 ms, feeds queued directions from a
 * small FIFO into the cursor, and repaints only when a redraw flag is set. Depending on
 * BattleState.state and BattleState.phase, input handlers push directions, switch between the user
 * and enemy boards, pick up and place pieces, or send a shot. Other classes request redraws
 * through the static clearPending, markDirty and requestRepaint, and markDirty reads the instance
 * registered by the constructor. The tick body, paint and KEYPRESSED all lock the screen; stopGame
 * ends the loop, which then releases the screen's resources.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;
import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
	public static boolean pauseRequested;

	/**
	 * Set when a direction key goes down and cleared on release or fire; while set, the run loop
	 * repeats the cursor's last direction.
	 */
	public static boolean keyHeld;
	/**
	 * When true, each tick calls cursor.move, either with the next queued direction or with -1.
	 */
	private static boolean needsUpdate;
	/**
	 * Set when markDirty queues a cell, so the run loop repaints even if no other flag is set.
	 */
	private static boolean touchDirty = false;
	private static boolean redrawBoard = false;
	private static boolean redrawOverlay = false;
	// forces a full clear and redraw on the next paint
	public boolean needsClear;
	/**
	 * Set by the run loop the first time it sees the canvas on screen; markDirty ignores cells
	 * until then.
	 */
	private boolean shown;
	public Thread gameThread;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Key-repeat countdown: a key press sets it to 3 and it falls by one on each idle tick, so
	 * repeats start on the fourth tick with the key held and the cursor stopped (about 300 ms),
	 * then come on every idle tick.
	 */
	private static int idleTicks;
	/**
	 * Direction queue read from moveHead up to moveTail; both indices go back to 0 once it is
	 * drained.
	 */
	private int[] pendingMoves;
	private int moveHead;
	private int moveTail;
	public static Image backgroundImage;
	private static GameScreen instance = null;
	public static SpriteSheet messageIcon = null;
	/**
	 * Used only when the platform does not double-buffer; paint draws into it and then copies it
	 * to the screen in one step.
	 */
	private Image backBuffer = null;

	public Board board = null;
	public MovingPiece cursor = null;
	public BattleState scene = null;
	public PopupBox dialog = null;
	public GameMIDlet midlet = null;

	public GameScreen(GameMIDlet mid) {
		midlet = mid;
		// Registers this screen for the static helpers; markDirty reads instance.shown.
		instance = this;

		needsUpdate = true;
		shown = false;
		keyHeld = false;
		pauseRequested = false;
		needsClear = true;
		moveHead = 0;
		moveTail = 0;
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();

		HudPanel.loadFont();

		pendingMoves = new int[15];
		cursor = new MovingPiece(0, 0);
		scene = new BattleState(this, mid);

		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}

		SoundManager.stopPlayback();
	}

	/**
	 * Keeps the static size and the back buffer in step with the new display size; any failure is
	 * swallowed and the old values may remain.
	 */
	public final void sizeChanged(int w, int h) {
		try {
			screenWidth = w;
			screenHeight = h;

			if (cursor != null) {
				cursor.updateBase();
			}

			if (!isDoubleBuffered()) {
				backBuffer = Image.createImage(screenWidth, screenHeight);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Becoming visible drops the queued cells of the session board and asks for a full board and
	 * HUD redraw.
	 */
	public final void showNotify() {
		clearPending(null);
	}

	public final void hideNotify() {
	}

	public final void run() {
		try {

			Thread th = Thread.currentThread();
			try {
				// stopGame or a new startGame replaces gameThread, so this thread leaves the loop
				// at its next check.
				while (gameThread == th) {
					long msNow = System.currentTimeMillis();

					// The lock is shared with paint and KEYPRESSED, so a tick's state change and
					// cursor move do not interleave with drawing or key handling.
					synchronized (this) {
						if (isShown()) {
							shown = true;
							scene.processState();
							if (needsUpdate) {
								// A queued direction is taken only once the cursor has stopped;
								// otherwise move(-1) lets the current movement go on.
								if (moveTail > 0 && !cursor.moving) {
									cursor.move(popMove());
								} else {
									cursor.move(-1);
								}
							}
							if (keyHeld && !cursor.moving && idleTicks-- == 0) {
								// a held key repeats the last direction
								pushMove(cursor.direction);
								idleTicks = 0;
							}
						}
					}

					// repaint only when something changed
					if (isShown()
							&& (touchDirty || redrawBoard || redrawOverlay || needsClear)) {
						// Called outside the lock because serviceRepaints waits for paint, and
						// paint needs this same lock.
						repaint();
						serviceRepaints();
					}

					// amount of time to sleep for the thread to perform the
					// above at a regular rate
					long sleepDuration = 75 - (System.currentTimeMillis() - msNow);

					if (sleepDuration > 0) {
						synchronized (this) {
							// wait releases the lock while sleeping, so key and paint handlers can
							// run between ticks; at 20 ms of work the thread waits 55 ms.
							wait(sleepDuration);
						}
					} else {
						Thread.yield();
					}
				}
			} catch (Exception e) {
				// Errors are appended to the status text shown by the debug box opened with key 7.
				GameMIDlet.statusText += "run loop: " + e.toString();
			}
			release();
			System.gc();
		} catch (Exception e) {
			GameMIDlet.statusText += "run: " + e.toString();
		}
	}

	public final synchronized void paint(Graphics g) {
		try {
			Graphics appGraphics = null;
			// Without platform double buffering, drawing goes to the back buffer and appGraphics
			// keeps the real target for the final copy.
			if (backBuffer != null) {
				appGraphics = g;
				g = backBuffer.getGraphics();
			}
			// A full clear makes queued cells redundant, so they are discarded and the whole board
			// and HUD are scheduled instead.
			if (needsClear) {
				g.setColor(0xB4B4B4);
				g.fillRect(0, 0, screenWidth, screenHeight);
				needsClear = false;
				redrawBoard = true;
				redrawOverlay = true;
				if (board != null) {
					board.dirtyCells.removeAllElements();
				}
			}
			// repaint only the cells queued since the last frame
			if (board != null && !board.dirtyCells.isEmpty()) {
				for (int i = 0; i < board.dirtyCells.size(); i++) {

					Point curr = (Point) board.dirtyCells.elementAt(i);

					// Clamps each queued cell into the 10 by 10 grid, storing the result back into
					// the Point; for example (-1, 12) becomes (0, 9).
					curr.x = curr.x < 0 ? 0 : curr.x;
					curr.y = curr.y < 0 ? 0 : curr.y;
					curr.x = curr.x >= 10 ? 9 : curr.x;
					curr.y = curr.y >= 10 ? 9 : curr.y;

					board.paintCell(g, curr.x, curr.y);
				}
				board.dirtyCells.removeAllElements();

				touchDirty = false;

				// Resets the clip to the whole screen so the drawing below covers the full screen
				// whatever clip the cell painting left.
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (board != null && redrawBoard == true) {
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				board.paint(g);
			}

			// The cursor is drawn only in states 0, 2 and 4.
			switch (BattleState.state) {
			case 0:
			case 2:
			case 4:
				cursor.paint(g);

				break;
			default:
				break;
			}
			// In phase 2 the HUD is redrawn on every paint, not only when requested.
			if (redrawOverlay == true || BattleState.phase == 2) {
				HudPanel.drawHud(g);
			}
			if (dialog != null) {
				dialog.paint(g);
			}
			if (messageIcon != null) {
				messageIcon.draw(g, 80, 202);
			}
			// Copies the finished frame to the screen in one draw.
			if (appGraphics != null) {
				appGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			redrawBoard = false;
			redrawOverlay = false;
		} catch (Exception ex) {
			GameMIDlet.statusText += "Paint: " + ex.toString();
		}
	}

	public final synchronized void KEYPRESSED(int key) {
		// Shows free memory, both battle states and the collected status text in a box raised from
		// its own thread; the key is then handled as usual.
		if (key == Canvas.KEY_NUM7) {
			(new Thread() {
				public final void run() {

					new MessageBox(GameMIDlet.display, "Debug", "free memory = " + Runtime.getRuntime().freeMemory() + "\ngameState = " + BattleState.state + "\n" + "userState = "
							+ BattleState.phase + "\n" + GameMIDlet.statusText);
				}
			}).start();
		}
		// An open dialog takes the key: it starts closing and nothing else happens.
		if (dialog != null) {
			dialog.beginClose();
			return;
		} else if (isShown() && pauseRequested) {
			// A key while paused resumes with a full redraw and then goes on to be handled
			// normally.
			needsClear = true;
			pauseRequested = false;
		} else if (BattleState.state == 13 || BattleState.state == 14 || BattleState.state == 15) {
			// In states 13 to 15 any key ends the round.
			midlet.finishRound(true);
			return;
		}

		// In phase 0 only key 0 (switch boards) and the soft keys do anything.
		switch (BattleState.phase) {
		case 0:
			if (key == Canvas.KEY_NUM0) {
				selectAtCursor();
			}
			handleSoftKey(key);
			return;
		case 2:
			// Turns the board colour back from red, which a failed placement sets.
			board.color = 0xFFFFFF;
			break;
		}

		idleTicks = 3;
		needsUpdate = true;
		// In state 4 the first key from the user's board only moves to the enemy board and shows
		// the cursor; apart from the soft keys it does nothing else.
		if (BattleState.state == 4 && board == scene.userBoard) {
			setBoard(scene.enemyBoard);
			cursor.show();
			handleSoftKey(key);
			return;
		}
		// Soft keys are checked first, so a key that matches a soft key name can also run its case
		// below.
		handleSoftKey(key);
		switch (key) {
		case Canvas.KEY_NUM0:
			selectAtCursor();
			break;
		case Canvas.KEY_NUM1:
			// In state 2 outside phase 2, key 1 clears the board and generates a new layout with
			// the state set to 1, then sets it back to 2 and redraws.
			if (BattleState.state == 2) {
				if (BattleState.phase != 2) {
					board.clear();
					BattleState.setState(1);
					board.generate(0);
					BattleState.setState(2);

					clearPending(null);
				}

			} else {
				// Outside state 2, key 1 toggles a flag at the cursor cell.
				board.toggleFlag(cursor.startX, cursor.startY);
			}
			break;
		case Canvas.KEY_NUM2:
			pushMove(0);
			keyHeld = true;
			break;
		case Canvas.KEY_NUM4:
			pushMove(3);
			keyHeld = true;
			break;
		case Canvas.KEY_NUM5:
			handleFireKey();
			break;
		case Canvas.KEY_NUM6:
			pushMove(1);
			keyHeld = true;
			break;
		case Canvas.KEY_NUM8:
			pushMove(2);
			keyHeld = true;
			break;
		default:
			// getGameAction throws IllegalArgumentException for key codes the device does not
			// know; such keys are ignored.
			try {
				switch (getGameAction(key)) {
				case Canvas.UP:
					pushMove(0);
					keyHeld = true;
					break;
				case Canvas.DOWN:
					pushMove(2);
					keyHeld = true;
					break;
				case Canvas.RIGHT:
					pushMove(1);
					keyHeld = true;
					break;
				case Canvas.LEFT:
					pushMove(3);
					keyHeld = true;
					break;
				case Canvas.FIRE:
					handleFireKey();
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException ex) {
			}
		}
	}

	public final void KEYRELEASED(int key) {
		keyHeld = false;
	}

	public final void pointerPressed(int x, int y) {
		// A tap inside the board area moves the cursor to the tapped cell and acts as a fire press
		// there.
		if (x >= 8 && x <= 169 && y >= 22 && y <= 183) {
			if (BattleState.phase == 0) {
				return;
			}
			// mark the old cursor area
			cursor.markArea(cursor.startX, cursor.startY);

			// Queues the old cursor cell for repaint before the cursor leaves it.
			markDirty(board, cursor.startX, cursor.startY);
			cursor.startX = Board.columnAt(x);
			cursor.startY = Board.rowAt(y);
			cursor.x = cursor.startX;
			cursor.y = cursor.startY;
			needsUpdate = true;
			handleFireKey();
		} else if (y > 206) {
			// Taps below y 206 act as soft keys: the left half as left, the right half as right.
			if (x < screenWidth / 2) {
				handleLeftKey();
			} else {
				handleRightKey();
			}
		}
	}

	public final void pointerReleased(int a, int b) {

	}

	private void handleSoftKey(int key) {
		switch (key) {
		// -6 and -7 are handled directly as left and right; other keys are matched by name, and a
		// name can match more than one check.
		case -6:
			handleLeftKey();
			break;
		case -7:
			handleRightKey();
			break;
		default:
			// soft key names differ between devices
			String name = getKeyName(key);
			if (name.indexOf("Softkey 1") >= 0) {
				handleLeftKey();
			}
			if (name.indexOf("Softkey 4") >= 0) {
				handleRightKey();
			}
			if (name.indexOf("Left softkey") >= 0) {
				handleLeftKey();
			}
			if (name.indexOf("Right softkey") >= 0) {
				handleRightKey();
			}
			if (name.indexOf("Send") >= 0) {
				handleRightKey();
			}
			if (name.indexOf("*") >= 0) {
				handleLeftKey();
			}
			if (name.indexOf("#") >= 0) {
				handleRightKey();
			}
			if (name.indexOf("Left Soft Key") >= 0) {
				handleLeftKey();
			}
			if (name.indexOf("Right Soft Key") >= 0) {
				handleRightKey();
			}
			if (name.indexOf("SOFT1") >= 0) {
				handleLeftKey();
			}
			if (name.indexOf("SOFT2") >= 0) {
				handleRightKey();
			}

		}
	}

	/**
	 * In phases 0 and 3, key 0 switches boards, showing the cursor only on the enemy board; in
	 * phase 2 it slides the held piece.
	 */
	private void selectAtCursor() {
		Point target;
		switch (BattleState.phase) {
		case 0:
		case 3:

			if (board == scene.enemyBoard) {
				cursor.hide();
				setBoard(scene.userBoard);
			} else {
				setBoard(scene.enemyBoard);
				cursor.show();
			}
			break;
		case 2:
			// A non-null result is where the piece ended up; the cursor follows it and stays
			// confined to the user board's size.
			if ((target = scene.userBoard.slide(cursor.startX, cursor.startY)) != null) {
				cursor.moveTo(target.x, target.y);
				cursor.setRange(scene.userBoard.getWidth(), scene.userBoard.getHeight());
				needsUpdate = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * needsClear makes the first frame a full redraw.
	 */
	public final synchronized void startGame() {
		gameThread = new Thread(this);
		needsClear = true;
		gameThread.start();
	}

	/**
	 * Clearing gameThread ends the run loop, which then calls release.
	 */
	public final synchronized void stopGame() {
		gameThread = null;
		clearPending(null);
	}

	/**
	 * With no board given, the session board's queue is emptied; either way both the board and the
	 * HUD are redrawn on the next paint.
	 */
	public static synchronized void clearPending(Board board) {
		if (board != null) {

			board.dirtyCells.removeAllElements();
		} else {

			if (GameMIDlet.session.board != null) {
				GameMIDlet.session.board.dirtyCells.removeAllElements();
			}
		}
		redrawBoard = true;
		redrawOverlay = true;
	}

	public static synchronized void markDirty(Board board, int x, int y) {

		// Cells are queued only after the run loop has seen the screen shown.
		if (board != null && instance.shown == true) {
			Point cell = new Point(x, y);
			board.dirtyCells.addElement(cell);
			touchDirty = true;
		}
	}

	public static synchronized void requestRepaint() {

		redrawOverlay = true;
	}

	// directions: 0 up, 1 right, 2 down, 3 left
	private void pushMove(int dir) {
		needsUpdate = true;
		// Holds at most 15 moves; further presses are dropped until the queue drains.
		if (moveTail < 15) {
			pendingMoves[moveTail++] = dir;
		}
	}

	/**
	 * FIFO: after pushes of 1 and 2, the first pop returns 1 (head 1), the second returns 2 and,
	 * with head equal to tail, both reset to 0.
	 */
	private int popMove() {
		int result = pendingMoves[moveHead++];
		if (moveHead == moveTail) {
			moveTail = 0;
			moveHead = 0;
		}
		return result;
	}

	/**
	 * needsUpdate stays on while moves are still queued, so they keep driving the cursor.
	 */
	public final void cancelUpdate() {
		if (moveTail == 0) {
			needsUpdate = false;
		}
	}

	/**
	 * In state 2, phase 1 the left key starts the enemy turn; in mode 1 it opens waiting network
	 * messages, or a message form to the opponent if none wait.
	 */
	private void handleLeftKey() {
		if (BattleState.state == 2 && BattleState.phase == 1) {
			scene.beginEnemyTurn();
			GameMIDlet.showScreen(this);
		} else if (GameMIDlet.mode == 1) {
			if (NetworkClient.queueSize > 0) {
				MainMenu.createBackground(false, this);
				midlet.mainMenu.showMessageMenu(this);

				midlet.showGame();
			} else {
				GameMIDlet.showScreen(new MessageForm(midlet, this, NetworkClient.opponentName));
			}
		}
	}

	private void handleRightKey() {
		midlet.finishRound(false);
	}

	/**
	 * Acts on the cursor cell according to the phase; in phases other than 1, 2 and 3 it only
	 * stops key repeat.
	 */
	private void handleFireKey() {
		keyHeld = false;
		byte[] commandBuffer;
		Point target;

		switch (BattleState.phase) {
			case 1:
				// A non-null result means a piece was lifted; phase 2 then moves it with the
				// cursor.
				if ((target = scene.userBoard.pickUp(cursor.startX, cursor.startY)) != null) {
					cursor.setRange(scene.userBoard.getWidth(), scene.userBoard.getHeight());
					cursor.moveTo(target.x, target.y);
					BattleState.setPhase(2);
					board.color = 0xFFFFFF;

					needsUpdate = true;
				}
				break;
			case 2:
				// On success the game returns to phase 1 with a reset cursor and a full redraw;
				// otherwise the board turns red until the next key in phase 2.
				if (scene.userBoard.place(cursor.startX, cursor.startY)) {
					BattleState.setPhase(1);
					cursor.reset();
					needsUpdate = true;
					needsClear = true;
				} else {
					board.color = 0xFF0000;
				}
				break;
			case 3:
				if (board == scene.enemyBoard) {
					// Sends a three-byte command, 13 then the column and row, and records the shot
					// cell; the cursor is hidden after sending.
					if (board.canPlace(cursor.startX, cursor.startY, false)) {
						commandBuffer = new byte[3];
						commandBuffer[0] = 13;
						commandBuffer[1] = (byte) cursor.startX;
						commandBuffer[2] = (byte) cursor.startY;
						Board.shotX = cursor.startX;
						Board.shotY = cursor.startY;
						board.clearSelected();
						midlet.connection.shoot(commandBuffer);
						cursor.hide();
						break;
					}
				}
				break;
			default:
				return;
		}
	}

	/**
	 * Switching boards discards queued cells and forces a full redraw.
	 */
	public final void setBoard(Board newBoard) {
		board = newBoard;
		clearPending(null);
	}

	/**
	 * Draws only the background and the current board, without the cursor, HUD or dialog.
	 */
	public final void drawScene(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (board != null) {
			board.paint(g);
		}
	}

	/**
	 * Runs once the loop has ended; scene must still be set, because it is disposed here.
	 */
	private void release() {
		backBuffer = null;

		pendingMoves = null;

		cursor = null;
		midlet = null;
		board = null;

		scene.dispose();
		scene = null;

		instance = null;
		messageIcon = null;

		HudPanel.releaseFont();
	}
}
