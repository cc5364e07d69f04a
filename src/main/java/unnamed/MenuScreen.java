/*
 * Lists the names of queued network entries in a scrolling list. Selecting an entry opens it in a
 * MessageForm and removes it from both the queue and the list. Any other command returns to the
 * screen that opened the menu.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen extends ScrollList implements CommandListener{
  private GameMIDlet midlet;
  public static Displayable previous = null;
  private Command backCommand, selectCommand;

  public MenuScreen(GameMIDlet midlet, Displayable caller){
    super(ResourceStrings.get("msgs"));
    backCommand = new Command(ResourceStrings.get("back"), Command.OK, 1);
    selectCommand = new Command(ResourceStrings.get("select"), Command.SCREEN, 2);
    this.midlet = midlet;
    // previous is static, so the caller given to the latest MenuScreen decides where every
    // instance returns.
    this.previous = caller;
    // Items are appended in queue order, so list index i matches queue index i, and openItem
    // relies on that.
    for(int i = 0; i < NetworkClient.queueSize; i++)
      appendItem(NetworkClient.getQueuedName(i).toUpperCase());
    setTopY(30);
    setTitleX(-1);
    addCommand(backCommand);
    addCommand(selectCommand);
  }

  private void openItem(int index){
    // The form takes the name, value and extra before the entry is dequeued, and the same index is
    // then removed from the list so the two stay aligned.
    MessageForm form = new MessageForm(midlet, this, NetworkClient.getQueuedName(index),
      NetworkClient.getQueuedValue(index), NetworkClient.getQueuedExtra(index));
    NetworkClient.dequeue(index);
    removeItem(index);
    GameMIDlet.showScreen(form);
  }

  public final void commandAction(Command cmd, Displayable dsp){
    // Any command other than the two select commands goes back. A MainMenu caller is refreshed and
    // shown, another caller leads to the ready screen, and no caller leads to the game.
    if (cmd != selectCommand && cmd != List.SELECT_COMMAND)
      if(previous != null){
        if(previous instanceof MainMenu){
          ((MainMenu)previous).showMessageMenu(this);
          ((MainMenu)previous).show();
          GameMIDlet.showScreen(previous);
        }else
          midlet.showReady();
      }else
        midlet.showGame();
    else
      openItem(super.selectedIndex);
  }

}
