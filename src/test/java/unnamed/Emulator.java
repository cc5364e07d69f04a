package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

/** Starts the MIDlet in MicroEmulator as the README does and presses the device's keys. */
final class Emulator {
	/**
	 * Key codes passed to the display by press. Soft and navigation keys are negative.
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

	private Emulator() {
	}

	static GameMIDlet start() {
		// With the system class loader, the static fields the tests read (session, menuState,
		// state) are the ones the game sets.
		Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--device", "device/motorola.xml",
				"--propertiesjad", "AtlanticBattle.jad", GameMIDlet.class.getName() });
		waitFor("the MIDlet", () -> GameMIDlet.getInstance() != null);
		return GameMIDlet.getInstance();
	}

	/** Starts the MIDlet, answers the sound prompt with the given soft key and waits for the main menu. */
	static GameMIDlet startToMenu(int soundAnswer) {
		GameMIDlet midlet = start();
		menu(ConfirmDialog.class);
		press(soundAnswer);
		// GameMIDlet.state 6 means the main menu has been reached.
		waitFor("the main menu", () -> GameMIDlet.state == 6);
		menu(MainMenu.class);
		return midlet;
	}

	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Every press is a full key down and key up.
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/** Fires the shown screen's command with the given label, as its soft key does. */
	static void command(String label) {
		Displayable screen = current();
		try {
			// Displayable declares no public getter for these, so they are read by reflection. The
			// listener wait lasts up to 500 × 20 ms = 10 s.
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			for (int i = 0; listener.invoke(screen) == null && i < 500; i++)
				Thread.sleep(20); // a screen can be shown just before its listener is set
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for (Object command : (Vector<?>) commands.invoke(screen)) {
				if (((Command) command).getLabel().equals(label)) {
					// Only the first command with the label fires.
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
					return;
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
		// Reached only when no command carries the label.
		fail("no command " + label + " on " + screen);
	}

	/** Waits for a form with the given title. */
	static Form form(String title) {
		waitFor("the form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
		return (Form) current();
	}

	/** The text of a form's string items. */
	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		// Only StringItems count. Text fields and other items are skipped.
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** Shows an error box with the given text and closes it. */
	static void error(String text) {
		Form box = form(ResourceStrings.get("error"));
		assertEquals(text, text(box));
		command("OK");
		// Passes once any other screen replaces the box.
		waitFor("the error box to close", () -> current() != box);
	}

	static TextField field(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
				return (TextField) form.get(i);
		throw new AssertionError("no field " + label);
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Waits until a menu of the given class is shown and takes keys. */
	static <T extends ScrollList> T menu(Class<T> type) {
		// ScrollList.state 1 is when the menu takes keys. A menu shown earlier may not yet
		// respond.
		waitFor(type.getSimpleName(), () -> type.isInstance(current()) && ((ScrollList) current()).state == 1);
		return type.cast(current());
	}

	/**
	 * Polls every 20 ms. On timeout it fails, naming the shown screen and GameMIDlet.statusText.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000; // a network round trip can wait for the next poll
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what + "; shown: " + current() + "; " + GameMIDlet.statusText);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
