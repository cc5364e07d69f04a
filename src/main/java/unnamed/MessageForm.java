/*
 * Form that either shows a received message with answer and OK commands or lets the user write one
 * with recipient and text fields and send and cancel commands; the constructor used decides which.
 * Answering opens a writing form addressed to the last sender. Sending runs on a new thread, and
 * on a zero result it returns through goBack; on any other result it shows this form again. goBack
 * chooses where to return from the type of the previous screen and whether network messages are
 * waiting.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MessageForm extends Form implements CommandListener {
	/**
	 * Set by the reading constructor and used as the recipient when the user answers.
	 */
	public static String lastSender = "";

	public GameMIDlet midlet;
	private Command answerCommand = null;
	private Command okCommand = null;
	private Command sendCommand = null;
	private Command cancelCommand = null;
	public TextField recipientField;
	public TextField messageField;

	public Displayable previous;

	/**
	 * Reading mode: the title joins the sender and title with two spaces, and the sender is kept
	 * for answering.
	 */
	public MessageForm(GameMIDlet mid, Displayable prev, String sender,
			String title, String message) {
		super(sender + "  " + title);

		lastSender = sender;
		midlet = mid;
		previous = prev;

		append(message);

		answerCommand = new Command(ResourceStrings.get("answer"),
				Command.SCREEN, 1);
		okCommand = new Command("OK", Command.OK, 2);

		this.addCommand(answerCommand);
		this.addCommand(okCommand);

		this.setCommandListener(this);
	}

	public MessageForm(GameMIDlet mid, Displayable prev, String recipient) {
		super(ResourceStrings.get("msg"));

		midlet = mid;
		previous = prev;

		// The recipient is lowercased and limited to 10 characters; the message allows 300.
		recipientField = new TextField(ResourceStrings.get("to"), recipient
				.toLowerCase(), 10, TextField.ANY);
		append(recipientField);

		messageField = new TextField(null, null, 300, TextField.ANY);
		append(messageField);

		sendCommand = new Command(ResourceStrings.get("send"), Command.SCREEN,
				1);
		cancelCommand = new Command(ResourceStrings.get("cancel"),
				Command.CANCEL, 2);

		this.addCommand(sendCommand);
		this.addCommand(cancelCommand);

		this.setCommandListener(this);
	}

	public final void goBack() {
		if (previous != null) {
			// From a menu screen, waiting messages take priority; otherwise the return goes to the
			// ready screen if the menu's return screen is the game, or else to the multiplayer
			// menu.
			if (previous instanceof MenuScreen) {
				if (NetworkClient.queueSize > 0) {
					midlet.showMessageList(previous);
				} else if (MainMenu.returnScreen instanceof GameScreen) {
					midlet.showReady();
				} else {
					midlet.mainMenu.showMultiMenu();
					midlet.showGame();
				}
			} else if (previous instanceof MainMenu) {
				midlet.showPanel((ScrollList) previous);
			} else {
				GameMIDlet.showScreen(previous);
			}

		} else {
			midlet.mainMenu.showMultiMenu();
			midlet.showGame();
		}
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == answerCommand) {
			GameMIDlet.showScreen(new MessageForm(midlet,
					previous, lastSender));
		} else if (cmd == okCommand) {
			goBack();
		} else if (cmd == sendCommand) {
			// Both fields must be non-empty; otherwise an error box opens from its own thread and
			// the form stays.
			if (recipientField.size() > 0 && messageField.size() > 0) {
				(new Thread() {
					public final void run() {
						// The result is checked on this thread: zero goes back, any other value
						// shows this form again.
						if (midlet.connection.sendMessage(recipientField
								.getString(), System.currentTimeMillis(),
								messageField.getString()) == 0) {
							goBack();
						} else {
							GameMIDlet.showScreen(MessageForm.this);
						}
					}
				}).start();
			} else {
				(new Thread() {
					public final void run() {
						new MessageBox(GameMIDlet.display, ResourceStrings
								.get("error"), ResourceStrings.get("badmsg"));
					}
				}).start();
			}

		} else if (cmd == cancelCommand) {
			goBack();
		}
	}
}
