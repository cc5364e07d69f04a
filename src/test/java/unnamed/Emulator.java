package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

/** Starts the MIDlet in MicroEmulator as the README does and presses the device's keys. */
final class Emulator {
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

	private Emulator() {
	}

	static GameMIDlet start() {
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
		waitFor("the main menu", () -> GameMIDlet.state == 6);
		menu(MainMenu.class);
		return midlet;
	}

	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Waits until a menu of the given class is shown and takes keys. */
	static <T extends ScrollList> T menu(Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(current()) && ((ScrollList) current()).state == 1);
		return type.cast(current());
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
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
