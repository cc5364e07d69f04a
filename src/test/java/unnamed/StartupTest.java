/*
 * Answers the start-up question with LEFT_SOFT, checks that sound is on, moves through the menus,
 * then checks that the exit dialog keeps the menu on no and ends the MIDlet on yes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class StartupTest {

	@Test
	public void soundYesLeadsToAWorkingMainMenuAndExitAsksFirst() {
		start();
		menu(ConfirmDialog.class);
		press(LEFT_SOFT);
		waitFor("the second intro page", () -> current() instanceof IntroScreen && GameMIDlet.state == 4);
		waitFor("the main menu", () -> GameMIDlet.state == 6);
		MainMenu main = menu(MainMenu.class);
		assertTrue(SettingsStore.getSoundLevel() > 0);

		press(DOWN);
		waitFor("down", () -> main.selectedIndex == 1);
		press(UP);
		waitFor("up", () -> main.selectedIndex == 0);
		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		menu(MainMenu.class);
		press(RIGHT_SOFT);
		waitFor("back to the main menu", () -> MainMenu.menuState == 1);
		menu(MainMenu.class);

		// RIGHT_SOFT on the main menu asks before exiting; no must return to a main menu that
		// still responds to keys.
		press(RIGHT_SOFT);
		menu(ConfirmDialog.class);
		press(RIGHT_SOFT);
		menu(MainMenu.class);
		press(DOWN);
		waitFor("the menu to move after no", () -> main.selectedIndex == 1);

		press(RIGHT_SOFT);
		menu(ConfirmDialog.class);
		press(LEFT_SOFT);
		// Yes ends the MIDlet and clears its static display.
		waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertEquals(null, GameMIDlet.display);
	}
}
