/*
 * Shows a one-message Form and does not return from the constructor until its OK command runs. The
 * listener only sets dismissed; the constructor polls that flag and then puts back the screen that
 * was current before.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Blocks on a modal Form showing a text message with an OK softkey, then
// restores the previous screen.
public final class MessageBox {
	public boolean dismissed = false;
	public Displayable previous = null;

	public MessageBox(Display display, String title, String message) {
	    previous = display.getCurrent();
	    Form form = new Form(title);
	    form.append(message);
	    final Command okCommand = new Command("OK", Command.OK, 1);
	    form.addCommand(okCommand);
	    form.setCommandListener(new CommandListener() {
	        public final void commandAction(Command cmd, Displayable d) {
	            if (cmd == okCommand) {
	                dismissed = true;
	            }
	        }
	    });
	    display.setCurrent(form);
	    // Nothing calls notify, so the 100 ms timed wait is what lets the loop re-check the flag.
	    while (!dismissed) {
	        try {
	            synchronized (this) {
	                this.wait(100L);
	            }
	        } catch (Exception ex) {
	            // ignored
	        }
	    }
	    display.setCurrent(previous);
	}
}
