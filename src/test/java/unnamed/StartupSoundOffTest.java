/*
 * Starts the MIDlet, answers the start-up question with RIGHT_SOFT, and checks that sound level 0
 * is stored and that the menus still work.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class StartupSoundOffTest {

	@Test
	public void soundNoTurnsSoundOffAndLeadsToAWorkingMainMenu() {
		start();
		menu(ConfirmDialog.class);
		press(RIGHT_SOFT);
		waitFor("the second intro page", () -> current() instanceof IntroScreen && GameMIDlet.state == 4);
		MainMenu main = menu(MainMenu.class);
		assertEquals(0, SettingsStore.getSoundLevel());
		press(SELECT);
		waitFor("the single game menu", () -> MainMenu.menuState == 2);
		menu(MainMenu.class);
		assertEquals(ResourceStrings.get("new"), main.getItemText(0));
	}
}
