/*
 * Paged text screen with a back command and, when built with a connect label, a command that opens
 * the address in the MIDlet's "wap" property. The back command returns to the menu recorded in
 * MainMenu.menuState.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class WapAlert extends PagedListScreen implements CommandListener {
	private GameMIDlet midlet;
	private Command linkCommand = null;

	public WapAlert(GameMIDlet mid, String title, String body,
			String dismissLabel) {
		super(title);
		midlet = mid;
		addItem(body);
		setPadding(5, 15, 6);
		this.addCommand(new Command(dismissLabel, Command.BACK, 1));
	}

	/**
	 * Only this constructor creates linkCommand, so the other form has no connect command.
	 */
	public WapAlert(GameMIDlet mid, String title, String body,
			String connectLabel, String dismissLabel) {
		super(title);

		midlet = mid;
		addItem(body);
		setPadding(5, 15, 6);
		linkCommand = new Command(connectLabel, Command.SCREEN, 2);
		this.addCommand(new Command(dismissLabel, Command.BACK, 1));
		this.addCommand(linkCommand);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == linkCommand) {
			try {
				String appurl = null;
				try {
					// A missing property makes trim throw NullPointerException, which leaves the
					// address empty.
					appurl = midlet.getAppProperty("wap").trim();
				} catch (NullPointerException e) {
					appurl = "";
				}
				// platformRequest returns true when the MIDlet must exit before the request can be
				// handled, so it quits.
				if (midlet.platformRequest(appurl)) {
					midlet.quit();
				}
			} catch (ConnectionNotFoundException cnfe) {
			}
		} else {
			// Shows the menu matching menuState 1, 2 or 3, then returns to the game display.
			switch (MainMenu.menuState) {
			case 1:
				midlet.mainMenu.showMainMenu();
				break;
			case 2:
				midlet.mainMenu.showSingleGameMenu();
				break;
			case 3:
				midlet.mainMenu.showMultiMenu();
				break;
			}

			midlet.showGame();
		}
	}
}
