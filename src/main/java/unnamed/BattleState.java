/*
 * Runs the turn-by-turn flow of one battle session. The static state and phase fields, also
 * written by GameMIDlet, select what each call of processState does. Replies arrive through the
 * MessageListener callbacks: onPacket applies shot results, onConfirm handles control messages,
 * including restoring a saved game, and onMessage shows text. Requests of one or two bytes go out
 * over the midlet's connection. userBoard and enemyBoard hold the two fleets, and each HUD label
 * shows 10 minus the ships left on the opposing board.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public final class BattleState implements MessageListener {
	/**
	 * Codes seen here: 1 builds the boards, 3 follows beginEnemyTurn, 4 awaits the result of your
	 * shot, 6 to 8 show a miss, hit or wreck on the enemy board, 9 awaits the enemy's shot, 10 to
	 * 12 show its outcome, 13 is a win, 16 sends request 14 and becomes 14, and 15 returns to the
	 * menu.
	 */
	public static int state;
	public static int phase;
	public static int gameMode;
	public static int difficulty;
	/**
	 * Delay counter for states 6 to 12: each test is moveCounter++ >= 12, so it fires on the 13th
	 * call (old value 12) and is then reset to 0.
	 */
	private int moveCounter;
	private GameScreen session;
	private GameMIDlet midlet;
	public Board userBoard;
	public Board enemyBoard;
	
	static {
		BattleState.gameMode = 0;
		BattleState.difficulty = 0;
	}
	
	public BattleState(GameScreen session, GameMIDlet midlet) {
		super();
		this.moveCounter = 0;
		this.session = null;
		this.midlet = null;
		this.userBoard = null;
		this.enemyBoard = null;
		this.session = session;
		this.midlet = midlet;
		// Registers this object as the connection's callback so that replies reach onPacket,
		// onConfirm and onMessage.
		this.midlet.connection.setCallback(this);
		BattleState.phase = 0;
		BattleState.setState(1);
		// Mode 0 loads the game mode and difficulty from settings; mode 1 takes the game type
		// chosen in the setup form.
		switch(GameMIDlet.mode) {
			case 0: {
				BattleState.gameMode = SettingsStore.getGameMode();
				BattleState.difficulty = SettingsStore.getDifficulty();
				return;
			}
			case 1: {
				BattleState.gameMode = GameSetupForm.gameType;
			}
		}
	}
	
	public final void processState() {
		// While a dialog is set, finishRound is held back, so state 15 only ends the round after
		// the popup is gone; the switch below still runs each call.
		if(this.session.dialog != null) {
			this.session.dialog.update();
		}
		else if(BattleState.state == 15) {
			this.midlet.finishRound(true);
		}

		switch(BattleState.state) {
			case 1: {
				// Builds both boards, shows the user's board for ship placement, fills the HUD,
				// then moves to state 2, phase 1 with a popup.
				this.userBoard = new Board(0, ResourceStrings.get("user_field"));
				this.enemyBoard = new Board(1, ResourceStrings.get("enemy_field"));
				this.session.cursor.reset();
				this.session.setBoard(this.userBoard);
				HudPanel.setTopText(ResourceStrings.get("collocation"));
				HudPanel.setFooterLeft(ResourceStrings.get("ready"));
				HudPanel.setFooterRight(ResourceStrings.get("menu"));
				HudPanel.setRightText(this.enemyLabel());
				HudPanel.setLeftText(this.playerLabel());
				GameScreen.requestRepaint();
				GameScreen.clearPending(null);
				BattleState.setState(2);
				BattleState.setPhase(1);
				this.session.dialog = new PopupBox(ResourceStrings.get("collocation"), true);
				break;
			}
			case 2: {
				break;
			}
			case 4: {
				this.session.board.update();
				break;
			}
			case 6: {
				this.session.board.update();
				// After a miss has shown for 13 calls, request {3, 0} goes out and the view
				// switches to the user's board to await the enemy shot.
				if(this.moveCounter++ >= 12) {
					BattleState.setState(9);
					this.moveCounter = 0;
					byte[] request = new byte[2];
					request[0] = 3;
					HudPanel.setTopText(ResourceStrings.get("enemy_move"));
					this.midlet.connection.request(request);
					this.session.setBoard(this.userBoard);
				}
				break;
			}
			case 7: {
				this.session.board.update();
				// After a hit, request {3, 1} goes out and play returns to state 4 with the cursor
				// visible, so the same side shoots again.
				if(this.moveCounter++ >= 12) {
					BattleState.setState(4);
					BattleState.setPhase(3);
					this.moveCounter = 0;
					byte[] request = new byte[2];
					request[0] = 3;
					request[1] = 1;
					HudPanel.setTopText(ResourceStrings.get("your_move"));
					this.midlet.connection.request(request);
					this.session.cursor.show();
				}
				break;
			}
			case 8: {
				this.session.board.update();
				// After a wreck, the same happens with request {3, 2}.
				if(this.moveCounter++ >= 12) {
					BattleState.setState(4);
					BattleState.setPhase(3);
					this.moveCounter = 0;
					byte[] request = new byte[2];
					request[0] = 3;
					request[1] = 2;
					HudPanel.setTopText(ResourceStrings.get("your_move"));
					this.midlet.connection.request(request);
					this.session.cursor.show();
				}
				break;
			}
			case 9: {
				this.session.board.update();
				break;
			}
			case 10: {
				this.session.board.update();
				// After an enemy miss the turn passes back: request {3, 0} goes out and state
				// becomes 4.
				if(this.moveCounter++ >= 12) {
					BattleState.setState(4);
					BattleState.setPhase(3);
					HudPanel.setTopText(ResourceStrings.get("your_move"));
					this.moveCounter = 0;
					byte[] request = new byte[2];
					request[0] = 3;
					this.midlet.connection.request(request);
				}
				break;
			}
			case 11: {
				this.session.board.update();
				// After an enemy hit, {3, 1} goes out and play stays in state 9, waiting for the
				// enemy's next shot.
				if(this.moveCounter++ >= 12) {
					byte[] request = new byte[2];
					request[0] = 3;
					request[1] = 1;
					this.midlet.connection.request(request);
					BattleState.setState(9);
					HudPanel.setTopText(ResourceStrings.get("enemy_move"));
					this.midlet.connection.request(request);
					this.moveCounter = 0;
				}
				break;
			}
			case 12: {
				this.session.board.update();
				if(this.moveCounter++ >= 12) {
					this.moveCounter = 0;
					byte[] request = new byte[2];
					request[0] = 3;
					request[1] = 2;
					this.midlet.connection.request(request);
					BattleState.setState(9);
					HudPanel.setTopText(ResourceStrings.get("enemy_move"));
					this.midlet.connection.request(request);
				}
				break;
			}
			case 13:
			case 14: {
				this.session.board.update();
				break;
			}
			case 15: {
				this.session.board.update();
				break;
			}
			case 16: {
				// Request {14} is sent once, because state moves to 14 right away; onConfirm case
				// 14 then loads and shows the enemy board's cells.
				byte[] request = new byte[1];
				request[0] = 14;
				this.midlet.connection.request(request);
				BattleState.setState(14);
				break;
			}
		}
	}
	
	public final void beginEnemyTurn() {
		BattleState.setPhase(0);
		BattleState.setState(3);
		HudPanel.setTopText(ResourceStrings.get("enemy_col"));
		switch(GameMIDlet.mode) {
			case 0: {
				HudPanel.setFooterLeft("");
				break;
			}
			case 1: {
				HudPanel.setFooterLeft(ResourceStrings.get("msg"));
			}
		}

		// Sends the user board's saved state as the request, with phase 0 and state 3.
		this.midlet.connection.request(this.userBoard.saveState());
	}
	
	/**
	 * Synchronized on the class because both the game thread and UI callbacks write these fields.
	 */
	public static synchronized void setState(int newState) {
		BattleState.state = newState;
	}
	
	public static synchronized void setPhase(int newPhase) {
		BattleState.phase = newPhase;
	}
	
	public final String playerLabel() {
		// Example: an enemy board with 7 ships left gives "…: 3"; before the boards exist the
		// count is "0".
		String count = this.enemyBoard != null ? String.valueOf(10 - this.enemyBoard.shipsLeft) : "0";
		switch(GameMIDlet.mode) {
			case 0: {
				return ResourceStrings.get("player") + ": " + count;
			}
			case 1: {
				return NetworkClient.playerName + ": " + count;
			}
			default: {
				return "!!!";
			}
		}
	}
	
	public final String enemyLabel() {
		String count = this.userBoard != null ? String.valueOf(10 - this.userBoard.shipsLeft) : "0";
		switch(GameMIDlet.mode) {
			case 0: {
				return ResourceStrings.get("enemy") + ": " + count;
			}
			case 1: {
				// The prefix is "+" when NetworkClient.online is true and "-" otherwise.
				return (NetworkClient.online ? "+" : "-") + NetworkClient.opponentName + ": " + count;
			}
			default: {
				return "!!!";
			}
		}
	}
	
	public final void onMessage(String text) {
		this.session.dialog = new PopupBox(ResourceStrings.get("msg") + ": " + text.toUpperCase(), true);
		NetworkClient.showMessageIcon();
	}
	
	// Result of a shot: 0 = miss, 1 = hit, 2 = ship destroyed.
	public final void onPacket(byte[] packet) {
		// Only states 4, 9, 11 and 12 expect a shot result; a packet in any other state is
		// ignored.
		switch(BattleState.state) {
			case 4: {
				// The shot marker is cleared before the result is applied.
				Board.shotX = -1;
				Board.shotY = -1;
				Board.shotBlink = 0;
				switch(this.enemyBoard.restoreCell(packet)) {
					case 0: {
						BattleState.setState(6);
						BattleState.setPhase(0);
						HudPanel.setTopText(ResourceStrings.get("beside"));
						break;
					}
					case 1: {
						SoundManager.playAlert();
						SoundManager.vibrate();
						BattleState.setState(7);
						BattleState.setPhase(0);
						HudPanel.setTopText(ResourceStrings.get("pip"));
						break;
					}
					case 2: {
						SoundManager.playAlert();
						SoundManager.vibrate();
						HudPanel.setTopText(ResourceStrings.get("wreck"));
						// When tick returns true the win popup appears and the game moves to state
						// 13, phase 4; otherwise it goes to state 8.
						if(this.enemyBoard.tick()) {
							this.session.dialog = new PopupBox(ResourceStrings.get("win"), false);
							BattleState.setState(13);
							BattleState.setPhase(4);
						}
						else {
							BattleState.setState(8);
							BattleState.setPhase(0);
						}

						HudPanel.setLeftText(this.playerLabel());
						break;
					}
				}

				break;
			}
			case 9: 
			case 11: 
			case 12: {
				// The view switches to the user's board before the enemy's shot is applied to it.
				this.session.setBoard(this.userBoard);
				switch(this.userBoard.restoreCell(packet)) {
					case 0: {
						BattleState.setState(10);
						BattleState.setPhase(0);
						HudPanel.setTopText(ResourceStrings.get("beside"));
						break;
					}
					case 1: {
						SoundManager.playAlert();
						SoundManager.vibrate();
						BattleState.setState(11);
						BattleState.setPhase(0);
						HudPanel.setTopText(ResourceStrings.get("pip"));
						break;
					}
					case 2: {
						SoundManager.playAlert();
						SoundManager.vibrate();
						HudPanel.setTopText(ResourceStrings.get("wreck"));
						// When tick returns true the loss popup appears and state 16 sends request
						// 14 on the next processState call.
						if(this.userBoard.tick()) {
							this.session.dialog = new PopupBox(ResourceStrings.get("loose"), false);
							BattleState.setState(16);
							BattleState.setPhase(4);
						}
						else {
							BattleState.setState(12);
							BattleState.setPhase(0);
						}

						HudPanel.setRightText(this.enemyLabel());
						break;
					}
				}

				break;
			}
		}
	}
	
	public final void onConfirm(byte[] message) {
		if(message != null) {
			// message[0] selects the action: 2 refreshes labels and replies {4}, 5 starts your
			// turn, 6 starts the enemy's, 8 restores a game, 11 and 12 refresh labels, and 14
			// loads enemy cells.
			switch(message[0]) {
				case 2: {
					HudPanel.setLeftText(this.playerLabel());
					HudPanel.setRightText(this.enemyLabel());
					byte[] reply = new byte[1];
					reply[0] = 4;
					this.midlet.connection.request(reply);
					break;
				}
				case 5: {
					BattleState.setState(4);
					BattleState.setPhase(3);
					this.session.setBoard(this.enemyBoard);
					HudPanel.setTopText(ResourceStrings.get("your_move"));
					break;
				}
				case 6: {
					BattleState.setState(9);
					BattleState.setPhase(0);
					this.session.setBoard(this.userBoard);
					HudPanel.setTopText(ResourceStrings.get("enemy_move"));
					break;
				}
				case 8: {
					// Restores a saved game: header bytes, then both boards' cells.
					BattleState.gameMode = message[1] & 255;
					// message[2] is the turn: 5 means you move first. Bytes 1, 2, 4 and 5 are read
					// masked with 255, so a byte of -1 reads as 255.
					int turn = message[2] & 255;
					NetworkClient.movesFirst = turn == 5;
					// message[3] is 1 to restore both boards and the turn, 2 to restart placement
					// from state 1, or 3 to restore the boards and wait in state 3.
					switch(message[3]) {
						case 1: {
							this.userBoard = new Board(ResourceStrings.get("user_field"));
							this.enemyBoard = new Board(ResourceStrings.get("enemy_field"));
							this.userBoard.shipsLeft = message[4] & 255;
							this.enemyBoard.shipsLeft = message[5] & 255;
							// User cells start at index 6; enemy cells start one byte after the
							// index that readCells returns.
							int offset = this.userBoard.readCells(message, 6);
							this.enemyBoard.readCells(message, offset + 1);
							switch(turn) {
								case 5: {
									BattleState.setState(4);
									BattleState.setPhase(3);
									this.session.setBoard(this.enemyBoard);
									HudPanel.setTopText(ResourceStrings.get("your_move"));
									break;
								}
								case 6: {
									BattleState.setState(9);
									BattleState.setPhase(0);
									this.session.setBoard(this.userBoard);
									HudPanel.setTopText(ResourceStrings.get("enemy_move"));
									break;
								}
							}

							HudPanel.setFooterLeft(ResourceStrings.get("msg"));
							break;
						}
						case 2: {
							BattleState.setPhase(0);
							BattleState.setState(1);
							break;
						}
						case 3: {
							this.userBoard = new Board(ResourceStrings.get("user_field"));
							this.enemyBoard = new Board(ResourceStrings.get("enemy_field"));
							this.userBoard.shipsLeft = message[4];
							this.enemyBoard.shipsLeft = message[5];
							int offset = this.userBoard.readCells(message, 6);
							this.enemyBoard.readCells(message, offset + 1);
							BattleState.setPhase(0);
							BattleState.setState(3);
							HudPanel.setTopText(ResourceStrings.get("enemy_col"));
							HudPanel.setFooterLeft(ResourceStrings.get("msg"));
							break;
						}
					}

					// Runs for every message[3] value: the HUD is refreshed, the session is
					// started and shown, and a "loaded" popup opens.
					HudPanel.setFooterRight(ResourceStrings.get("menu"));
					HudPanel.setRightText(this.enemyLabel());
					HudPanel.setLeftText(this.playerLabel());
					this.session.startGame();
					GameMIDlet.display.setCurrent(this.session);
					this.midlet.mainMenu.enableCustomLabels();
					this.session.dialog = new PopupBox(ResourceStrings.get("loaded"), true);
					break;
				}
				case 11: 
				case 12: {
					HudPanel.setLeftText(this.playerLabel());
					HudPanel.setRightText(this.enemyLabel());
					break;
				}
				case 14: {
					// Enemy cells start at index 1, just after the type byte.
					this.enemyBoard.readCells(message, 1);
					this.session.setBoard(this.enemyBoard);
					break;
				}
			}
		}
	}
	
	public final void dispose() {
		this.session = null;
		this.midlet = null;
		// Needs both boards to exist, since each is released before its reference is dropped.
		this.userBoard.release();
		this.userBoard = null;
		this.enemyBoard.release();
		this.enemyBoard = null;
	}

}
