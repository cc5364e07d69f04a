/*
 * Shows a yes/no confirmation list whose message and outcome depend on an integer kind. With kind
 * 1 the MIDlet quits or returns to the game. With kind 2 the game ends through
 * GameMIDlet.gameOver(false) or returns through the single-game menu. With kind 0 the stored sound
 * level is kept or set to zero. commandAction compares the command it receives with ScrollList's
 * selectCommandSlot and rightCommand. A kind outside 0–2 gets no message item and no action, but
 * still gets both commands.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog extends ScrollList implements CommandListener {

    private GameMIDlet midlet;
    /**
     * Set once in the constructor; the same value picks both the message shown and the branch
     * taken in commandAction.
     */
    private int kind;

    public ConfirmDialog(int kind, GameMIDlet m) {
        super(null);
        this.midlet = m;
        this.kind = kind;
        switch (kind) {
            case 1: 
                setTopY(92);
                addItemOfType(ResourceStrings.get("exit_conf"), 1);
                break;
            case 2: 
                setTopY(92);
                addItemOfType(ResourceStrings.get("finish_conf"), 1);
                break;
            case 0: 
                setTopY(92);
                addItemOfType(ResourceStrings.get("enable_sound"), 1);
                break;
        }
        // In MIDP, command type 2 is Command.BACK and 4 is Command.OK, and the lower priority
        // value 1 ranks "yes" ahead of "no".
        addCommand(new Command(ResourceStrings.get("no"), 2, 2));
        addCommand(new Command(ResourceStrings.get("yes"), 4, 1));
    }

    public final void commandAction(Command cmd, Displayable d) {
        switch (kind) {
            case 1: 
                if (cmd == selectCommandSlot) {
                    midlet.quit();
                } else if (cmd == rightCommand) {
                    midlet.showGame();
                }
                break;
            case 2: 
                if (cmd == selectCommandSlot) {
                    GameMIDlet.gameOver(false);
                } else if (cmd == rightCommand) {
                    midlet.mainMenu.showSingleGameMenu();
                    midlet.showGame();
                }
                break;
            case 0: 
                if (cmd == selectCommandSlot) {
                    SoundManager.applyVolume(SettingsStore.getSoundLevel());
                    // Both sound branches end by setting state 3; they differ only in whether a
                    // zero level is stored and applied.
                    GameMIDlet.state = 3;
                } else if (cmd == rightCommand) {
                    // The zero level is stored before it is applied, so later getSoundLevel reads
                    // also see silence.
                    SettingsStore.setSoundLevel(0);
                    SoundManager.applyVolume(0);
                    GameMIDlet.state = 3;
                }
                break;
        }
    }
}
