/*
 * Builds one of three setup forms, chosen by the mode passed to the constructor: login or
 * registration, new-game type with an opponent, or join-game. Field values are read from and saved
 * to a record store "user.db" of five records: name, password, server, port and opponent.
 * openStore seeds that store when it is empty, and closeStore closes it after each access. The OK
 * handler runs on a new thread. In login mode it validates the fields and asks the midlet's
 * connection to log in or register; in the other modes it saves the opponent and passes a mode
 * number to midlet.selectMode. Field references are static, so submit, getOpponent and
 * saveOpponent read whichever fields were built most recently.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A wrapped Form with navigation commands and data validation.
 */
// Game connection and setup
public final class GameSetupForm extends Form implements CommandListener {

	private static final int MODE_LOGIN = 1;
	private static final int MODE_CLASSIC = 2,
			MODE_JOIN = 3;

	/**
	 * Static, so the most recently constructed form's mode is what both the OK thread and the back
	 * handling switch on.
	 */
	public static int mode = MODE_LOGIN;
	/**
	 * Holds the type choice's selected index when a classic-mode form is confirmed: 0 for the
	 * first entry, 1 for the second.
	 */
	public static int gameType;

	public GameMIDlet midlet;

	/**
	 * Null between accesses: openStore opens the store and closeStore closes it and sets this back
	 * to null.
	 */
	private static RecordStore userStore = null;

	/**
	 * Overwritten by each new login form; submit and saveCredentials need a login form to have
	 * been built first.
	 */
	private static TextField nameField, passwordField, serverField, portField;
	public static TextField opponentField;

	private static ChoiceGroup registerChoice;
	public static ChoiceGroup typeChoice;

	private Command okCommand, backCommand;

	/**
	 * mode - MODE_LOGIN (1), MODE_CLASSIC (2) or MODE_JOIN (3).
	 */
	public GameSetupForm(com.lanlatix.midlets.atlanticbattle.GameMIDlet midlet, int mode, String title) {
		super(title);
		this.midlet = midlet;
		GameSetupForm.mode = mode;
		// A mode outside 1 to 3 builds no fields, leaving a form with only the two commands.
		switch (mode) {
		case MODE_LOGIN:
			buildLoginForm();
			break;
		case MODE_CLASSIC:
			buildClassicForm();
			break;
		case MODE_JOIN:
			buildJoinForm();
			break;
		}
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command(ResourceStrings.get("back"), Command.BACK, 2);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	private void buildLoginForm() {
		try {
			// Each field starts with its saved record, or an empty string if the store has no
			// records or cannot be read.
			nameField = new TextField(ResourceStrings.get("u_name"), readField(1), 10, TextField.ANY);
			passwordField = new TextField(ResourceStrings.get("pswd"), readField(2), 10, TextField.PASSWORD);
			registerChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			registerChoice.append(ResourceStrings.get("reg_new_u"), null);
			serverField = new TextField(ResourceStrings.get("serverA"), readField(3), 64, TextField.URL);
			portField = new TextField(ResourceStrings.get("port"), readField(4), 5, TextField.DECIMAL);
			append(nameField);
			append(passwordField);
			append(registerChoice);
			append(serverField);
			append(portField);
		} catch (Exception ex) {
			final String eMsg = "CreateLoginForm failed - " + ex.toString();
			GameMIDlet.statusText += "\n" + eMsg;
			new MessageBox(GameMIDlet.display, "Error", eMsg);
		}
	}

	private void buildClassicForm() {
		// commandAction stores the chosen index here in gameType: 0 for classic, 1 for free.
		typeChoice = new ChoiceGroup(ResourceStrings.get("type"), ChoiceGroup.EXCLUSIVE);
		typeChoice.append(ResourceStrings.get("classic"), null);
		typeChoice.append(ResourceStrings.get("free"), null);
		append(typeChoice);
		opponentField = new TextField(ResourceStrings.get("opponent"), readField(5), 10, TextField.ANY);
		append(opponentField);
		append(ResourceStrings.get("opp_desc"));
	}

	private void buildJoinForm() {
		// In commandAction, indexes 0 and 2 both lead to selectMode(3); index 1 needs a valid
		// opponent and leads to selectMode(4).
		typeChoice = new ChoiceGroup(ResourceStrings.get("join_game_r"), ChoiceGroup.EXCLUSIVE);
		typeChoice.append(ResourceStrings.get("any"), null);
		typeChoice.append(ResourceStrings.get("saved_on_serv"), null);
		typeChoice.append(ResourceStrings.get("invited"), null);
		append(typeChoice);
		opponentField = new TextField(ResourceStrings.get("opponent"), readField(5), 10, TextField.ANY);
		append(opponentField);
		append(ResourceStrings.get("opp_desc1"));
	}

	/**
	 * Submits the login or registration.
	 */
	public final void submit() {
		// Check for required fields
		if (nameField.size() == 0 || passwordField.size() == 0) {
			new MessageBox(GameMIDlet.display, ResourceStrings.get("error"), ResourceStrings.get("badlogin"));
			return;
		}
		// Restore server info if empty
		if (serverField.size() == 0 || portField.size() == 0) {
			// Both fields are reset from the "server" and "port" application properties, even if
			// only one of them was empty.
			serverField.setString(midlet.getAppProperty("server"));
			portField.setString(midlet.getAppProperty("port"));
		}
		// Validate username
		if (!isAscii(nameField.getString())) {
			new MessageBox(GameMIDlet.display, ResourceStrings.get("error"),
					ResourceStrings.get("badname"));
			return;
		}
		// Credentials are saved before connecting, so they persist even if the login then fails;
		// store errors are ignored and do not stop the attempt.
		try {
			saveCredentials();
		} catch (RecordStoreException e) {
		} catch (java.io.IOException e) {
		}
		// The optional "local" property is appended after the port; if it is absent, the exception
		// is caught and the suffix stays empty, e.g. server "host" and port "4000" give
		// "host:4000".
		String local = "";
		try {
			local = GameMIDlet.getInstance().getAppProperty("local").trim();
		} catch (NullPointerException e) {
		}
		String serverAddress = serverField.getString() + ":" + portField.getString() + local;
		try {
			// Login or register user; 0 means success
			if (registerChoice.isSelected(0)) {
				int result = midlet.connection.register(serverAddress, nameField.getString(),
						passwordField.getString());
				if (result == 0) {
					// With messages queued, the network client's message prompt is shown instead
					// of the multiplayer menu.
					if (NetworkClient.queueSize > 0) {
						((NetworkClient) midlet.connection).showMessagePrompt();
					} else {
						midlet.mainMenu.showMultiMenu();
						midlet.showGame();
					}
				} else {
					// A nonzero result shows this form again so the user can correct the input.
					GameMIDlet.showScreen(this);
				}
			} else {
				int result = midlet.connection.login(serverAddress, nameField.getString(),
						passwordField.getString());
				if (result == 0) {
					if (NetworkClient.queueSize > 0) {
						((NetworkClient) midlet.connection).showMessagePrompt();
					} else {
						midlet.mainMenu.showMultiMenu();
						midlet.showGame();
					}
				} else {
					GameMIDlet.showScreen(this);
				}
			}
		} catch (IOException e) {
		}
	}

	public static String getOpponent() {
		// Reads the most recently built opponent field, so a classic or join form must have been
		// built first.
		if (opponentField.size() > 0) {
			return opponentField.getString();
		}
		return "";
	}

	/**
	 * Save user credentials method.
	 */
	private static void saveCredentials() throws RecordStoreException, java.io.IOException {
		openStore();
		// After openStore succeeds the store is never empty, so records 1 to 4 exist to be
		// overwritten here.
		if (userStore.getNumRecords() > 0) {
			byte[] b1 = DataUtil.writeUtf(nameField.getString());
			userStore.setRecord(1, b1, 0, b1.length);
			byte[] b2 = DataUtil.writeUtf(passwordField.getString());
			userStore.setRecord(2, b2, 0, b2.length);
			byte[] b3 = DataUtil.writeUtf(serverField.getString());
			userStore.setRecord(3, b3, 0, b3.length);
			byte[] b4 = DataUtil.writeUtf(portField.getString());
			userStore.setRecord(4, b4, 0, b4.length);
		}
		closeStore();
	}

	/**
	 * Save opponent username method.
	 */
	public static void saveOpponent() throws RecordStoreException, java.io.IOException {
		openStore();
		if (userStore.getNumRecords() > 0) {
			// Record 5 holds the opponent name; it is rewritten even when the field is empty.
			byte[] b = DataUtil.writeUtf(opponentField.getString());
			userStore.setRecord(5, b, 0, b.length);
		}
		closeStore();
	}

	/**
	 * Read field value method.
	 * @param row: 1 = username, 2 = password.
	 */
	private static String readField(int row) {
		String result = "";
		byte[] data = null;
		try {
			openStore();
			if (userStore.getNumRecords() != 0) {
				// Record IDs begin at 1, so row maps directly onto the seeded records: 1 name, 2
				// password, 3 server, 4 port, 5 opponent.
				data = userStore.getRecord(row);
				result = DataUtil.readUtf(data);
			}
			closeStore();
			return result;
		} catch (RecordStoreException e) {
			return "";
		} catch (Exception e) {
			String oMsg = "getUserData failed - " + e.toString();
			GameMIDlet.statusText += "\n" + oMsg;
			new MessageBox(GameMIDlet.display, "Error", oMsg);
			return "";
		}
	}

	/**
	 * Open user credentials record store method.
	 */
	private static void openStore() throws RecordStoreException, java.io.IOException {
		// Opened lazily, and created if it does not exist.
		if (userStore == null) {
			userStore = RecordStore.openRecordStore("user.db", true);
		}
		// A new store gets five records added in order, so their IDs are 1 to 5: empty name, empty
		// password, server and port from the application properties, and an empty opponent.
		if (userStore.getNumRecords() == 0) {
			byte[] userData = DataUtil.writeUtf("");
			userStore.addRecord(userData, 0, userData.length);
			userStore.addRecord(userData, 0, userData.length);
			// If the property or instance is missing, the exception is swallowed and userData
			// keeps the previous empty-string bytes, so a record is still added.
			try {
				userData = DataUtil.writeUtf(GameMIDlet.getInstance().getAppProperty("server"));
			} catch (NullPointerException e) {
			}
			userStore.addRecord(userData, 0, userData.length);
			try {
				userData = DataUtil.writeUtf(GameMIDlet.getInstance().getAppProperty("port"));
			} catch (NullPointerException e) {
			}
			userStore.addRecord(userData, 0, userData.length);
			userData = DataUtil.writeUtf("");
			userStore.addRecord(userData, 0, userData.length);
		}
	}

	/**
	 * Safe to call when nothing is open; resetting to null makes the next openStore reopen the
	 * store.
	 */
	private static void closeStore() throws RecordStoreException {
		if (userStore != null) {
			userStore.closeRecordStore();
			userStore = null;
		}
	}
	
	/**
	 * Checks characters in order and stops at the first one above 127: "Bob" gives true, a name
	 * containing 'é' (233) gives false. The first character is read before the length is tested.
	 */
	public static boolean isAscii(String name) {
		boolean check = true;
		int i = 0;
		do {
			char c = name.charAt(i++);
			if (c > 127) {
				check = false;
			}
		} while (i < name.length() && check);
		return check;
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == okCommand) {
			// OK work runs on its own thread, off the command callback, because it makes network
			// and record-store calls; any exception thrown there is swallowed.
			Thread thread = new Thread() {
				public final void run() {
					try {
						switch (mode) {
						case MODE_LOGIN:
							submit();
							break;
						case MODE_CLASSIC:
							// An empty opponent skips validation and saving, so the previously
							// stored opponent is kept.
							if (opponentField.size() > 0) {
								if (!isAscii(opponentField.getString())) {
									new MessageBox(GameMIDlet.display, ResourceStrings.get("error"),
											ResourceStrings.get("badname"));
									return;
								}
								try {
									saveOpponent();
								} catch (RecordStoreException e) {
								} catch (java.io.IOException e) {
								}
							}
							gameType = typeChoice.getSelectedIndex();
							midlet.selectMode(1);
							break;
						case MODE_JOIN:
							// Join saves the opponent before validating it, even when it is empty
							// or is rejected below.
							try {
								saveOpponent();
							} catch (RecordStoreException e) {
							} catch (java.io.IOException e) {
							}
							switch (typeChoice.getSelectedIndex()) {
							case 0:
								midlet.selectMode(3);
								break;
							case 1:
								if (opponentField.size() == 0) {
									new MessageBox(GameMIDlet.display, ResourceStrings.get("error"),
											ResourceStrings.get("badopp"));
									return;
								}
								if (!isAscii(opponentField.getString())) {
									new MessageBox(GameMIDlet.display, ResourceStrings.get("error"),
											ResourceStrings.get("badname"));
									return;
								}
								midlet.selectMode(4);
								break;
							case 2:
								midlet.selectMode(3);
								break;
							}
							break;
						}
					} catch (Exception e) {
					}
				}
			};
			thread.start();
		} else if (command == backCommand) {
			// Login returns to the main menu and the game forms to the multiplayer menu; showGame
			// is called after either.
			switch (mode) {
			case MODE_LOGIN:
				midlet.mainMenu.showMainMenu();
				break;
			case MODE_CLASSIC:
			case MODE_JOIN:
				midlet.mainMenu.showMultiMenu();
				break;
			}
			midlet.showGame();
		}
	}

}
