/*
 * Shows three fixed rows: sound at index 0, vibration at 1 and language at 2, each as a localized
 * label, a colon and the current value. Selecting a row changes the stored setting and rewrites
 * that row with replaceItem. Any other command rebuilds the MainMenu screen named by
 * MainMenu.menuState and returns to it.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Settings scroll-list: sound volume, vibration toggle, language switch.
public final class SettingsMenu extends ScrollList implements CommandListener {
	private GameMIDlet midlet;
	private String soundLabel;
	private String vibraLabel;
	private String langLabel;

	/**
	 * Labels are kept in fields so the update methods can rebuild the label: value text. The back
	 * command has EXIT type, so BaseCanvas always places it in rightCommand.
	 */
	public SettingsMenu(GameMIDlet midlet) {
	    super(ResourceStrings.get("settings"));
	    this.midlet = midlet;
	    String soundText = soundLevelText(SettingsStore.getSoundLevel());
	    this.soundLabel = ResourceStrings.get("sound");
	    this.addItemOfType(this.soundLabel + ": " + soundText, 2);
	    String vibraText = onOffText(SettingsStore.isVibraOn());
	    this.vibraLabel = ResourceStrings.get("vibra");
	    this.addItemOfType(this.vibraLabel + ": " + vibraText, 2);
	    String langText = ResourceStrings.get(SettingsStore.getLanguage());
	    this.langLabel = ResourceStrings.get("lang");
	    this.addItemOfType(this.langLabel + ": " + langText, 1);
	    this.setTopY(70);
	    this.setTitleX(64);
	    Command backCommand = new Command(ResourceStrings.get("back"), Command.EXIT, 2);
	    this.addCommand(backCommand);
	    Command selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 1);
	    this.addCommand(selectCommand);
	}

	private static String onOffText(boolean on) {
	    if (on)
	        return ResourceStrings.get("on");
	    return ResourceStrings.get("off");
	}

	/**
	 * Levels 0 to 3 map to off, min, mid and max; any other level shows no value.
	 */
	private static String soundLevelText(int level) {
	    switch (level) {
	    case 0:
	        return ResourceStrings.get("off");
	    case 1:
	        return ResourceStrings.get("min");
	    case 2:
	        return ResourceStrings.get("mid");
	    case 3:
	        return ResourceStrings.get("max");
	    default:
	        return "";
	    }
	}

	private void updateSoundItem(int level) {
	    String text = soundLevelText(level);
	    this.replaceItem(0, this.soundLabel + ": " + text);
	}

	public final void updateVibraItem(boolean on) {
	    String text = onOffText(on);
	    this.replaceItem(1, this.vibraLabel + ": " + text);
	}

	private void updateLangItem(String lang) {
	    String text = ResourceStrings.get(lang);
	    this.replaceItem(2, this.langLabel + ": " + text);
	}

	/**
	 * Only "en" switches to "ru", and every other code switches to "en". The choice is stored
	 * before it is returned.
	 */
	private static String toggleLanguage(String current) {
	    String next;
	    if (current.equals("en"))
	        next = "ru";
	    else
	        next = "en";
	    SettingsStore.setLanguage(next);
	    return next;
	}

	public final void commandAction(Command cmd, Displayable d) {
	    if (cmd != List.SELECT_COMMAND && cmd != selectCommandSlot) {
	        // A menuState of 4 or any other value rebuilds nothing and just calls midlet.showGame.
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
	        return;
	    }

	    switch (super.selectedIndex) {
	    case 0:
	        int existingLevel = SettingsStore.getSoundLevel();
	        // The new level is stored, shown and applied before playback reacts: level 0 stops it,
	        // and any other level plays a click.
	        int nextLevel = SoundManager.nextCycle(existingLevel);
	        SettingsStore.setSoundLevel(nextLevel);
	        updateSoundItem(nextLevel);
	        SoundManager.applyVolume(nextLevel);
	        if (nextLevel == 0) {
	            SoundManager.stopPlayback();
	        } else {
	            SoundManager.playClick();
	        }
	        break;
	    case 1:
	        boolean vibeOn = SettingsStore.isVibraOn();
	        midlet.setVibration(vibraLabel, !vibeOn);
	        break;
	    case 2:
	        String currentLang = SettingsStore.getLanguage();
	        String newLang = toggleLanguage(currentLang);
	        // Strings reload for the new language first. As a result, the HUD texts, board names
	        // and background rebuilt during a game, and the language row itself, all read the new
	        // translations; needsClear is set after the background is rebuilt.
	        ResourceStrings.load(midlet, newLang);
	        if (MainMenu.inGame) {
	            HudPanel.setRightText(GameMIDlet.session.scene.enemyLabel());
	            HudPanel.setLeftText(GameMIDlet.session.scene.playerLabel());
	            HudPanel.setFooterRight(ResourceStrings.get("menu"));
	            HudPanel.setTopText(ResourceStrings.get("your_move"));
	            GameMIDlet.session.scene.enemyBoard.name =
	                    ResourceStrings.get("enemy_field");
	            GameMIDlet.session.scene.userBoard.name =
	                    ResourceStrings.get("user_field");
	            createBackground(false,
	                    GameMIDlet.session);
	            GameMIDlet.session.needsClear = true;
	        }
	        updateLangItem(newLang);
	        midlet.showOptions();
	        break;
	    }
	    this.repaint();
	}
}
