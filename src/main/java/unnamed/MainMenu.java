/*
 * Builds each menu screen by clearing the list and appending localized labels, then swaps in fresh
 * back or exit and select commands. The static menuState records which screen is showing, so back
 * handling here and in SettingsMenu can rebuild it. The static inGame flag adds continue, finish
 * and save entries and moves the list's top. commandAction dispatches a selection by comparing the
 * selected item's text with ResourceStrings values, so labels decide behaviour.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Main menu scroll-list. Mode-aware: items depend on in-game vs lobby state.
public final class MainMenu extends ScrollList implements CommandListener, MessageListener {
	private GameMIDlet midlet;
	private Command exitCommand;
	private Command backCommand;
	private Command selectCommand;
	public static boolean inGame = false;
	/**
	 * Set when load_game is in the single-game list, which pushes the difficulty and mode items
	 * down by one; toggleDifficulty and toggleMode rely on it.
	 */
	public static boolean loadAvailable = false;
	public static Displayable returnScreen = null;
	public static int menuState = 1;
	// 1 = main, 2 = single-player submenu, 3 = multi submenu, 4 = message submenu

	public MainMenu(GameMIDlet midlet) {
		super(null);
		this.midlet = midlet;
		showMainMenu();
	}

	/**
	 * Old commands are removed first so both BaseCanvas slots are empty; exit, an EXIT command,
	 * then lands in rightCommand and select in selectCommandSlot. On the first call the command
	 * fields are still null, which removeCommand tolerates.
	 */
	public final void showMainMenu() {
	    menuState = 1;
	    clearItems();
	    loadIntroImage("intro_2");
	    appendItem(ResourceStrings.get("single_game"));
	    appendItem(ResourceStrings.get("mult_game"));
	    appendItem(ResourceStrings.get("settings"));
	    appendItem(ResourceStrings.get("instructions"));
	    appendItem(ResourceStrings.get("about"));
	    int menuY;
	    if (inGame) {
	        menuY = 30;
	    } else {
	        menuY = 65;
	    }
	    setTopY(menuY);
	    setSelectedIndex(0, true);
	    removeCommand(backCommand);
	    removeCommand(exitCommand);
	    removeCommand(selectCommand);
	    exitCommand = new Command(ResourceStrings.get("exit"), Command.EXIT, 1);
	    selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 2);
	    addCommand(exitCommand);
	    addCommand(selectCommand);
	}

	/**
	 * Outside a game the list holds new, then load_game when a save exists, then the difficulty
	 * and mode labels, which a selection toggles in place. In a game it holds new, settings and
	 * instructions plus the entries addGameCommands inserts.
	 */
	public final void showSingleGameMenu() {
	    menuState = 2;
	    clearItems();
	    appendItem(ResourceStrings.get("new"));
	    if (SaveManager.hasSave()) {
	        if (!inGame) {
	            appendItem(ResourceStrings.get("load_game"));
	            loadAvailable = true;
	        }
	    }

	    String diffLabel = MainMenu.difficultyLabel(SettingsStore.getDifficulty());
	    String modeLabel = MainMenu.modeLabel(SettingsStore.getGameMode());
	    if (!inGame) {
	        addItemOfType(diffLabel, 2);
	        addItemOfType(modeLabel, 2);
	    }
	    if (inGame) {
	        appendItem(ResourceStrings.get("settings"));
	        appendItem(ResourceStrings.get("instructions"));
	        addGameCommands();
	    }
	    int menuY;
	    if (inGame) {
	        menuY = 40;
	    } else {
	        menuY = 65;
	    }
	    setTopY(menuY);
	    setSelectedIndex(0, true);
	    removeCommand(exitCommand);
	    removeCommand(selectCommand);
	    removeCommand(backCommand);
	    // backCommand is a BACK command, so with both slots cleared it takes rightCommand and
	    // select takes the other slot.
	    backCommand = new Command(ResourceStrings.get("back"), Command.BACK, 2);
	    selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 2);
	    addCommand(backCommand);
	    addCommand(selectCommand);
	}

	/**
	 * Hands this menu to midlet.connection as its callback object after building the multiplayer
	 * list.
	 */
	public final void showMultiMenu() {
	    menuState = 3;
	    clearItems();
	    appendItem(ResourceStrings.get("create_game"));
	    appendItem(ResourceStrings.get("join_game"));
	    appendItem(ResourceStrings.get("msg"));
	    if (inGame) {
	        appendItem(ResourceStrings.get("settings"));
	        appendItem(ResourceStrings.get("instructions"));
	        addMatchCommands();
	    }
	    int menuY;
	    if (inGame) {
	        menuY = 30;
	    } else {
	        menuY = 72;
	    }
	    setTopY(menuY);
	    setSelectedIndex(0, true);
	    removeCommand(exitCommand);
	    removeCommand(selectCommand);
	    removeCommand(backCommand);
	    backCommand = new Command(ResourceStrings.get("back"), Command.BACK, 2);
	    selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 2);
	    addCommand(backCommand);
	    addCommand(selectCommand);
	    midlet.connection.setCallback(this);
	}

	/**
	 * The returnTo screen is kept in the static returnScreen. Back from this screen calls
	 * midlet.showReady in a game and rebuilds the multiplayer menu otherwise.
	 */
	public final void showMessageMenu(Displayable returnTo) {
	    menuState = 4;
	    returnScreen = returnTo;
	    clearItems();
	    appendItem(ResourceStrings.get("read"));
	    appendItem(ResourceStrings.get("write"));
	    setTopY(65);
	    setSelectedIndex(0, true);
	    removeCommand(exitCommand);
	    removeCommand(selectCommand);
	    removeCommand(backCommand);
	    backCommand = new Command(ResourceStrings.get("back"), Command.BACK, 2);
	    selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 2);
	    addCommand(backCommand);
	    addCommand(selectCommand);
	    midlet.connection.setCallback(this);
	}

	/**
	 * Level 0 maps to the easy label and any other value to hard; modeLabel maps 0 to classic the
	 * same way.
	 */
	private static String difficultyLabel(int level) {
	    if (level != 0)
	        return ResourceStrings.get("hard");
	    return ResourceStrings.get("easy");
	}

	private static String modeLabel(int mode) {
	    if (mode != 0)
	        return ResourceStrings.get("free");
	    return ResourceStrings.get("classic");
	}

	/**
	 * The inGame check keeps a second call from inserting the continue, finish and save entries
	 * twice.
	 */
	public final void enableCustomLabels() {
	    super.enableCustomLabels();
	    if (!inGame) {
	        addGameCommands();
	        inGame = true;
	    }
	}

	/**
	 * When the list holds the entries addGameCommands put at 0, 1 and 3, removing index 0, 0 and
	 * then 1 drops continue, then finish, then save_game, since each removal shifts later items
	 * down.
	 */
	public final void disableCustomLabels() {
	    super.disableCustomLabels();
	    if (inGame) {
	        removeItem(0);
	        removeItem(0);
	        removeItem(1);
	        inGame = false;
	    }
	}

	private void addGameCommands() {
	    insertItem(0, ResourceStrings.get("continue"));
	    insertItem(1, ResourceStrings.get("finish"));
	    insertItem(3, ResourceStrings.get("save_game"));
	}

	private void addMatchCommands() {
	    insertItem(0, ResourceStrings.get("continue"));
	    insertItem(1, ResourceStrings.get("finish"));
	}

	public final void addLoadOption() {
	    if (SaveManager.hasSave() && !loadAvailable) {
	        insertItem(4, ResourceStrings.get("load_game"));
	        loadAvailable = true;
	    }
	}

	/**
	 * Flips between 0 and 1, stores the result, and rewrites the difficulty item. That item is at
	 * index 2 when load_game sits at 1, and at 1 otherwise; toggleMode uses 3 and 2 the same way.
	 */
	private void toggleDifficulty() {
	    int current = SettingsStore.getDifficulty();
	    int opposite;
	    if (current == 0)
	        opposite = 1;
	    else
	        opposite = 0;
	    SettingsStore.setDifficulty(opposite);
	    replaceItem(loadAvailable ? 2 : 1, difficultyLabel(opposite));
	}

	private void toggleMode() {
	    int current = SettingsStore.getGameMode();
	    int opposite;
	    if (current == 0)
	        opposite = 1;
	    else
	        opposite = 0;
	    SettingsStore.setGameMode(opposite);
	    replaceItem(loadAvailable ? 3 : 2, modeLabel(opposite));
	}

	// MessageListener callbacks
	public final void onMessage(String senderName) {
	    NetworkClient.showMessageIcon();
	}

	public final void onPacket(byte[] packet) {
	    GameMIDlet.session.scene.onPacket(packet);
	}

	public final void onConfirm(byte[] data) {
	}

	/**
	 * Any command other than List.SELECT_COMMAND or the select slot is treated as exit or back,
	 * and exit opens a confirmation dialog that serviceRepaints paints at once. Back from submenus
	 * 2 and 3 returns to the game when inGame and to the main menu otherwise. Back from 4 returns
	 * to the game or the multiplayer menu.
	 */
	public final void commandAction(Command cmd, Displayable d) {
	    if (cmd != List.SELECT_COMMAND && cmd != selectCommandSlot) {
	        if (cmd == exitCommand) {
	            ConfirmDialog dlg = new ConfirmDialog(1, midlet);
	            dlg.show();
	            GameMIDlet.display.setCurrent(dlg);
	            dlg.serviceRepaints();
	            return;
	        }
	        if (cmd == backCommand) {
	            int state = menuState;
	            if (state != 2 && state != 3) {
	                if (state == 4) {
	                    if (inGame) {
	                        midlet.showReady();
	                        return;
	                    }
	                    showMultiMenu();
	                    midlet.showGame();
	                }
	            } else {
	                if (inGame) {
	                    midlet.showReady();
	                    return;
	                }
	                showMainMenu();
	                midlet.showGame();
	            }
	        }
	        return;
	    }

	    // Labels are compared in a fixed order and the first match wins, so text shared by two
	    // keys always takes the earlier branch. The difficulty and mode items are matched against
	    // the label of the current setting, which is the text they show.
	    String label = getItemText(selectedIndex);
	    if (label.equals(ResourceStrings.get("new"))) {
	        midlet.selectMode(0);
	        return;
	    }
	    if (label.equals(ResourceStrings.get("mult_game"))) {
	        midlet.showNetworkMode();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("create_game"))) {
	        midlet.showCreateGame();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("join_game"))) {
	        midlet.showJoinGame();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("msg"))) {
	        // With messages queued, the read/write submenu opens; otherwise the menu goes straight
	        // to composing one for the current opponent.
	        if (NetworkClient.queueSize > 0) {
	            showMessageMenu(this);
	            midlet.showGame();
	            return;
	        }
	        GameMIDlet.showScreen(new MessageForm(midlet, d, NetworkClient.opponentName));
	        return;
	    }
	    if (label.equals(ResourceStrings.get("write"))) {
	        GameMIDlet.showScreen(new MessageForm(midlet, d, NetworkClient.opponentName));
	        return;
	    }
	    if (label.equals(ResourceStrings.get("read"))) {
	        midlet.showMessageList(d);
	        return;
	    }
	    if (label.equals(ResourceStrings.get("continue"))) {
	        midlet.showReady();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("finish"))) {
	        ConfirmDialog dlg = new ConfirmDialog(2, midlet);
	        dlg.show();
	        GameMIDlet.display.setCurrent(dlg);
	        dlg.serviceRepaints();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("single_game"))) {
	        showSingleGameMenu();
	        midlet.showGame();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("load_game"))) {
	        midlet.selectMode(2);
	        return;
	    }
	    if (label.equals(ResourceStrings.get("save_game"))) {
	        // The save entry only sends a one-byte request over midlet.connection; nothing is
	        // written here.
	        byte[] saveAction = new byte[1];
	        saveAction[0] = 7;
	        midlet.connection.request(saveAction);
	        return;
	    }
	    if (label.equals(MainMenu.difficultyLabel(SettingsStore.getDifficulty()))) {
	        toggleDifficulty();
	        return;
	    }
	    if (label.equals(MainMenu.modeLabel(SettingsStore.getGameMode()))) {
	        toggleMode();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("settings"))) {
	        midlet.showOptions();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("instructions"))) {
	        midlet.showInstructions();
	        return;
	    }
	    if (label.equals(ResourceStrings.get("about"))) {
	        midlet.showAbout();
	        return;
	    }
	}
}
