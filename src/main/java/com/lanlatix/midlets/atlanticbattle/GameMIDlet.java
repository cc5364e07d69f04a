/*
 * Runs the application's lifecycle and its screen navigation. run steps a startup state machine
 * through the intro, resource loading, an optional sound prompt and a two-second splash, then
 * shows the main menu. The static display, session, mode and state fields are shared with other
 * classes, which call back into selectMode, finishRound, showReady and gameOver. selectMode sets
 * mode, ends any running session and sends a one-byte request over the current connection; its
 * reply decides whether a game starts or a setup form appears. The remaining methods build a form,
 * alert or menu and make it current on the shared display.
 */
package com.lanlatix.midlets.atlanticbattle;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BattleState;
import unnamed.ConfirmDialog;
import unnamed.GameScreen;
import unnamed.GameSetupForm;
import unnamed.HudPanel;
import unnamed.IntroScreen;
import unnamed.MainMenu;
import unnamed.MenuScreen;
import unnamed.NetworkClient;
import unnamed.PopupBox;
import unnamed.GameConnection;
import unnamed.ResourceLoader;
import unnamed.ResourceStrings;
import unnamed.SaveManager;
import unnamed.ScrollList;
import unnamed.SettingsMenu;
import unnamed.SettingsStore;
import unnamed.SoundManager;
import unnamed.WapAlert;

public class GameMIDlet extends MIDlet implements Runnable {
	
	/**
	 * Set by the constructor and returned by getInstance, so other classes can reach the running
	 * midlet.
	 */
	private static GameMIDlet instance;
	
	public static GameScreen session = null;
	public static Display display = null;
	public GameConnection connection = null;
	public MainMenu mainMenu = null;
	private SettingsMenu optionsScreen = null;
	private Gauge progressGauge = null;
	/**
	 * 0 after choices 0 and 2, which create a SaveManager connection, and 1 after choices 1, 3 and
	 * 4; finishRound, showReady and BattleState branch on it.
	 */
	public static int mode = 0;
	/**
	 * Startup step for run, counting from 0 up to 6, where the loop exits; run never leaves step 2
	 * by itself, so other code must move it on.
	 */
	public static int state = 0;
	public static String statusText = "";

	/**
	 * The display is fetched first because startApp and run use the static field; SoundManager
	 * gets the same display, and strings load in the stored language.
	 */
	public GameMIDlet() {
		display = Display.getDisplay(this);
		instance = this;
		SoundManager.display = display;
		ResourceStrings.load(this, SettingsStore.getLanguage());
	}
	
	public final void startApp() throws MIDletStateChangeException {
		// Nothing is current only before the first run, so a later startApp call does not start a
		// second startup thread.
		if (GameMIDlet.display.getCurrent() == null) {
			new Thread(this).start();
		}
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// The display is cleared first; then any running game thread is stopped and joined, and
		// sound and loaded resources are released before notifyDestroyed.
		GameMIDlet.display = null;
		if (GameMIDlet.session != null) {
			GameMIDlet.endSession();
		}
		SoundManager.releasePlayback();
		ResourceLoader.releaseAll();
		this.notifyDestroyed();
	}
	
	// Startup sequence: intro, resource loading, sound prompt, splash delay, then the menu.
	public final void run() {
		ConfirmDialog soundPrompt = null;
		long shownAt = 0L;
		IntroScreen intro = null;
		while(GameMIDlet.state != 6) {
			switch(GameMIDlet.state) {
				case 0:
					intro = new IntroScreen();
					GameMIDlet.display.setCurrent(intro);
					intro.startIntro();
					GameMIDlet.state = 1;
					continue;
				case 1:
					// stage rises to 75, 85, 95 and, on the prompt path, 100 as each loading step
					// finishes.
					ResourceLoader.init(this);
					ResourceLoader.stage = 75;
					intro.loadPages();
					ResourceLoader.stage = 85;
					this.mainMenu = new MainMenu(this);
					ResourceLoader.stage = 95;
					// A stored sound level of 0 skips the prompt: volume is set to 0 and run jumps
					// straight to step 3.
					if(SettingsStore.getSoundLevel() == 0) {
						SoundManager.applyVolume(0);
						GameMIDlet.state = 3;
						continue;
					}
					else {
						soundPrompt = new ConfirmDialog(0, this);
						ResourceLoader.stage = 100;
						soundPrompt.show();
						GameMIDlet.display.setCurrent(soundPrompt);
						// Forces the prompt to paint before the thread reaches step 2.
						soundPrompt.serviceRepaints();
						GameMIDlet.state = 2;
						continue;
					}
				case 2:
					// Spins here until the prompt or other code changes state.
					Thread.yield();
					continue;
				case 3:
					GameMIDlet.display.setCurrent(intro);
					intro.nextPage();
					SoundManager.playClick();
					shownAt = System.currentTimeMillis();
					GameMIDlet.state = 4;
					continue;
				case 4:
					// Holds the splash more than 2000 ms; with shownAt at 10000, step 5 starts at
					// the first check after 12000.
					if(System.currentTimeMillis() - shownAt > 2000) {
						GameMIDlet.state = 5;
					}
					Thread.yield();
					continue;
				case 5:
					// The menu becomes current before the intro's pages are released.
					this.showGame();
					intro.releasePages();
					intro = null;
					GameMIDlet.state = 6;
					continue;
				default:
					continue;
			}
		}
	}
	
	public static GameMIDlet getInstance() {
		return instance;
	}
	
	/**
	 * Asks the game thread to stop and joins it, so session is cleared only after that thread
	 * ends; join failures are ignored.
	 */
	private static synchronized void endSession() {
		if(GameMIDlet.session.gameThread != null) {
			Thread gameThread = GameMIDlet.session.gameThread;
			GameMIDlet.session.stopGame();
			try {
				gameThread.join();
			}
			catch(Exception e) {
			}
		}

		GameMIDlet.session = null;
		System.gc();
	}
	
	/**
	 * Example: choice 3 sends byte 10; a reply of 0 starts a session and fills both HUD labels,
	 * anything else opens the join form. Choices 1, 3 and 4 reuse this.connection, so it must
	 * already be set.
	 */
	public final void selectMode(int choice) {
		switch(choice) {
			case 0:
			case 2: {
				GameMIDlet.mode = 0;
				break;
			}
			case 1:
			case 3:
			case 4: {
				GameMIDlet.mode = 1;
			}
		}

		// Any old session is ended before a new GameScreen replaces it.
		if(GameMIDlet.session != null) {
			GameMIDlet.endSession();
		}

		byte[] request = new byte[1];
		try {
			switch(choice) {
				case 0: {
					if(this.connection != null) {
						// The old connection is reset before a new SaveManager replaces it.
						this.connection.reset();
						this.connection = null;
					}

					this.connection = new SaveManager(this);
					this.startSession();
					break;
				}
				case 1: {
					request[0] = 9;
					if(this.connection.request(request) == 0) {
						this.startSession();
						HudPanel.setLeftText(GameMIDlet.session.scene.playerLabel());
						HudPanel.setRightText("");
					}
					else {
						this.showCreateGame();
					}

					break;
				}
				case 2: {
					// The screen is built but not started; BattleState.onConfirm case 8 starts and
					// shows it once the reply to request 8 restores a game.
					this.connection = new SaveManager(this);
					GameMIDlet.session = new GameScreen(this);
					request[0] = 8;
					this.connection.request(request);
					break;
				}
				case 3: {
					request[0] = 10;
					if(this.connection.request(request) == 0) {
						this.startSession();
						HudPanel.setLeftText(GameMIDlet.session.scene.playerLabel());
					}
					else {
						this.showJoinGame();
						break;
					}

					HudPanel.setRightText(GameMIDlet.session.scene.enemyLabel());
					break;
				}
				case 4: {
					GameMIDlet.session = new GameScreen(this);
					request[0] = 10;
					if(this.connection.request(request) != 0) {
						this.showJoinGame();
					}
				}
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Custom menu labels are enabled here and disabled again by finishRound(true).
	 */
	private void startSession() {
		GameMIDlet.session = new GameScreen(this);
		GameMIDlet.session.startGame();
		GameMIDlet.display.setCurrent(GameMIDlet.session);
		this.mainMenu.enableCustomLabels();
	}
	
	/**
	 * With toMainMenu true, battle state returns to 0, labels and playback stop and the main menu
	 * is shown; otherwise the single or multi menu matching mode is shown. Mode 1 falls through
	 * into the empty default.
	 */
	public final void finishRound(boolean toMainMenu) {
		System.gc();
		if(toMainMenu) {
			BattleState.setState(0);
			this.mainMenu.disableCustomLabels();
			SoundManager.stopPlayback();
		}

		MainMenu.createBackground(toMainMenu, GameMIDlet.session);
		this.mainMenu.addLoadOption();
		this.mainMenu.firstVisible = 0;
		switch(GameMIDlet.mode) {
			case 0: {
				if(toMainMenu) {
					SoundManager.playClick();
					this.mainMenu.showMainMenu();
				}
				else {
					this.mainMenu.showSingleGameMenu();
				}

				break;
			}
			case 1: {
				if(toMainMenu) {
					SoundManager.playClick();
					this.mainMenu.showMainMenu();
				}
				else {
					this.mainMenu.showMultiMenu();
				}
			}

			default:
		}

		this.showGame();
	}
	
	public final void showGame() {
		this.mainMenu.refresh();
		this.showPanel(this.mainMenu);
	}
	
	public final void showReady() {
		GameMIDlet.display.setCurrent(GameMIDlet.session);
		// Replies go back to the session's scene, since showNetworkMode may have pointed the
		// callback at the main menu.
		this.connection.setCallback(GameMIDlet.session.scene);
		SoundManager.stopPlayback();
		GameScreen.clearPending(null);
		HudPanel.setFooterRight(ResourceStrings.get("menu"));
		// During battle state 2 the left key reads "ready"; otherwise it is blank in mode 0 and
		// "msg" in mode 1.
		switch(BattleState.state) {
			case 2: {
				HudPanel.setFooterLeft(ResourceStrings.get("ready"));
				break;
			}
			default: {
				switch(GameMIDlet.mode) {
					case 0: {
						HudPanel.setFooterLeft("");
						break;
					}
					case 1: {
						HudPanel.setFooterLeft(ResourceStrings.get("msg"));
					}
				}
			}
		}
	}
	
	public final void showOptions() {
		this.optionsScreen = new SettingsMenu(this);
		this.optionsScreen.show();
		GameMIDlet.display.setCurrent(this.optionsScreen);
	}
	
	public final void setVibration(String label, boolean enabled) {
		// Only the item whose label matches the localized "vibra" text changes the setting.
		if(label.equals(ResourceStrings.get("vibra"))) {
			SettingsStore.setVibra(enabled);
			this.optionsScreen.updateVibraItem(enabled);
		}
	}
	
	public final void showInstructions() {
		// Sections are separated by blank lines, except instr_t5 and instr_t6, which are joined by
		// a single newline.
		String text = ResourceStrings.get("instr_t1") + "\n\n" + ResourceStrings.get("control") + "\n\n" + ResourceStrings.get("instr_t2") + "\n\n" + ResourceStrings.get("instr_t3") + "\n\n" + ResourceStrings.get("instr_t4") + "\n\n" + ResourceStrings.get("instr_t5") + "\n" + ResourceStrings.get("instr_t6") + "\n\n" + ResourceStrings.get("instr_t7");
		WapAlert screen = new WapAlert(this, ResourceStrings.get("instructions"), text, ResourceStrings.get("back"));
		GameMIDlet.display.setCurrent(screen);
	}
	
	public static void showScreen(Displayable screen) {
		GameMIDlet.display.setCurrent(screen);
	}
	
	public final void showPanel(ScrollList panel) {
		panel.show();
		GameMIDlet.showScreen(panel);
	}
	
	public final void showConnecting(String message) {
		final Form form = new Form(ResourceStrings.get("connect"));
		form.append(message);
		// Range 0 to 30; setProgress moves it, and MIDP clamps values outside that range.
		this.progressGauge = new Gauge("", false, 30, 0);
		form.append(this.progressGauge);
		// Type 3 is Command.CANCEL; it sets the network flush flag and returns to the menu.
		final Command cancel = new Command(ResourceStrings.get("cancel"), 3, 1);
		form.addCommand(cancel);
		form.setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command == cancel) {
					NetworkClient.flushRequested = true;
					showGame();
				}
			}
		});
		GameMIDlet.display.setCurrent(form);
	}
	
	public final void setProgress(int value) {
		// Needs showConnecting to have run first, since it creates the gauge.
		this.progressGauge.setValue(value);
	}
	
	public final void showMessageList(Displayable previous) {
		MenuScreen menu = new MenuScreen(this, previous);
		menu.show();
		GameMIDlet.display.setCurrent(menu);
	}
	
	public final void showAbout() {
		WapAlert about = new WapAlert(this, ResourceStrings.get("about"), ResourceStrings.get("about_text"), ResourceStrings.get("wap"), ResourceStrings.get("back"));
		GameMIDlet.display.setCurrent(about);
	}
	
	public final void quit() {
		try {
			this.destroyApp(true);
		}
		catch(MIDletStateChangeException e) {
		}
	}
	
	public final void showNetworkMode() {
		// An existing connection whose mode() is 0 is replaced, after the current game is ended
		// silently.
		if(this.connection == null) {
			this.connection = new NetworkClient(this);
		}
		else if(this.connection.mode() == 0) {
			gameOver(true);
			this.connection = new NetworkClient(this);
		}

		this.connection.setCallback(this.mainMenu);
		// A sessionId of 0 leads to the login form; any other value opens the multiplayer menu
		// directly.
		if(NetworkClient.sessionId == 0L) {
			this.showLogin();
		}
		else {
			this.mainMenu.showMultiMenu();
			this.showGame();
		}
	}
	
	public final void showCreateGame() {
		// Form kinds: 1 login, 2 create game, 3 join game.
		GameSetupForm form = new GameSetupForm(this, 2, ResourceStrings.get("create_game_label"));
		GameMIDlet.display.setCurrent(form);
	}
	
	public final void showJoinGame() {
		GameSetupForm form = new GameSetupForm(this, 3, ResourceStrings.get("join_game"));
		GameMIDlet.display.setCurrent(form);
	}
	
	public final void showLogin() {
		GameSetupForm form = new GameSetupForm(this, 1, ResourceStrings.get("login"));
		GameMIDlet.display.setCurrent(form);
	}
	
	/**
	 * Marks the session for clearing; unless silent, shows it with a game-over popup. State 15
	 * makes BattleState.processState call finishRound(true) once no dialog is set.
	 */
	public static void gameOver(boolean silent) {
		GameMIDlet.session.needsClear = true;
		if(!silent) {
			GameMIDlet.display.setCurrent(GameMIDlet.session);
			GameScreen.clearPending(null);
			GameMIDlet.session.dialog = new PopupBox(ResourceStrings.get("game_over"), true);
		}

		BattleState.setPhase(4);
		BattleState.setState(15);
	}

}
