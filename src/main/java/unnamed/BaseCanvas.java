/*
 * Gives subclasses a full-screen canvas holding a title, a Vector of String or Image items and two
 * command slots, and turns raw key codes into calls to the abstract onSelect and onCommand hooks.
 * Fonts, their line heights and the screen size are static, so all canvases share them and the
 * latest constructor or sizeChanged call sets them. Each change to the title, items or commands
 * ends in a call to refresh.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Base for custom full-screen canvases: title, item list, softkey commands and key routing.
public abstract class BaseCanvas extends FullCn {
	public String title;
	public int titleHeight;
	public int rowHeight;
	public int commandBarHeight;
	public int leftLabelWidth;
	public int rightLabelWidth;
	public int titleX;
	public static int screenWidth;
	public static int screenHeight;
	public int firstVisible;
	public int pageRows;
	public static int titleFontHeight;
	public static int textFontHeight;
	public static int commandFontHeight;
	public Image backBuffer = null;
	public Vector items;
	public static TextRenderer titleFont = null;
	public static TextRenderer textFont = null;
	public static TextRenderer highlightFont = null;
	public static TextRenderer commandFont = null;
	public Command selectCommandSlot;
	/**
	 * Takes any EXIT command, replacing the previous one, or else the first command added while it
	 * is empty; key code -7 and right-softkey names fire it.
	 */
	public Command rightCommand;

	/**
	 * Fonts load only while their static slot is null, with index 0 serving title, highlight and
	 * command text and index 1 body text. The closing setTitle calls refresh before the subclass
	 * constructor body runs, so refresh implementations must cope with their own fields still
	 * unset.
	 */
	public BaseCanvas(String title) {
	    this.setFullScreenMode(true);
	    screenWidth = this.getWidth();
	    screenHeight = this.getHeight();
	    selectCommandSlot = null;
	    rightCommand = null;
	    this.items = new Vector();
	    firstVisible = 0;
	    if (titleFont == null) {
	        titleFont = ResourceLoader.getFont(0);
	    }
	    if (textFont == null) {
	        textFont = ResourceLoader.getFont(1);
	    }
	    if (highlightFont == null) {
	        highlightFont = ResourceLoader.getFont(0);
	    }
	    if (commandFont == null) {
	        commandFont = ResourceLoader.getFont(0);
	    }
	    titleFontHeight = titleFont.lineAscent();
	    textFontHeight = textFont.lineAscent();
	    commandFontHeight = commandFont.lineAscent();
	    if (!this.isDoubleBuffered()) {
	        this.backBuffer = Image.createImage(screenWidth, screenHeight);
	    }
	    setTitle(title);
	}

	/**
	 * Stores the new size before refresh so layout uses it, then rebuilds the back buffer at that
	 * size when one is needed.
	 */
	public final void sizeChanged(int width, int height) {
	    screenWidth = width;
	    screenHeight = height;
	    this.refresh();
	    if (!this.isDoubleBuffered()) {
	        this.backBuffer = Image.createImage(screenWidth, screenHeight);
	    }
	}

	/**
	 * Digit keys 2, 4, 6 and 8 send the Canvas game-action values UP (1), LEFT (2), RIGHT (5) and
	 * DOWN (6) to onSelect, and 5 acts like FIRE with a null command. Codes -7, -6 and -5 call
	 * onCommand even when their slot is null.
	 */
	public synchronized void KEYPRESSED(int keyCode) {
	    switch (keyCode) {
	    case Canvas.KEY_NUM4:
	        onSelect(2);
	        return;
	    case Canvas.KEY_NUM6:
	        onSelect(5);
	        return;
	    case Canvas.KEY_NUM2:
	        onSelect(1);
	        return;
	    case Canvas.KEY_NUM5:
	        onCommand((Command) null, (Displayable) null);
	        return;
	    case Canvas.KEY_NUM8:
	        onSelect(6);
	        return;
	    case -7:
	        onCommand(rightCommand, this);
	        return;
	    case -6:
	    case -5:
	        onCommand(selectCommandSlot, this);
	        return;
	    default:
	        // Other keys are matched by name. Every test runs, so the last substring found wins,
	        // and a name containing both "*" and "#" maps to the right slot. A softkey found this
	        // way does nothing when its slot is empty.
	        String keyName = this.getKeyName(keyCode);
	        int softkeyPos = -1;
	        if (keyName.indexOf("Softkey 1") >= 0) {
	            softkeyPos = 0;
	        }
	        if (keyName.indexOf("Softkey 4") >= 0) {
	            softkeyPos = 1;
	        }
	        if (keyName.indexOf("Left softkey") >= 0) {
	            softkeyPos = 0;
	        }
	        if (keyName.indexOf("Right softkey") >= 0) {
	            softkeyPos = 1;
	        }
	        if (keyName.indexOf("Send") >= 0) {
	            softkeyPos = 1;
	        }
	        if (keyName.indexOf("*") >= 0) {
	            softkeyPos = 0;
	        }
	        if (keyName.indexOf("#") >= 0) {
	            softkeyPos = 1;
	        }
	        if (keyName.indexOf("Left Soft Key") >= 0) {
	            softkeyPos = 0;
	        }
	        if (keyName.indexOf("Right Soft Key") >= 0) {
	            softkeyPos = 1;
	        }
	        if (keyName.indexOf("SOFT1") >= 0) {
	            softkeyPos = 0;
	        }
	        if (keyName.indexOf("SOFT2") >= 0) {
	            softkeyPos = 1;
	        }
	        switch (softkeyPos) {
	        case 0:
	            if (selectCommandSlot != null) {
	                onCommand(selectCommandSlot, this);
	            }
	            return;
	        case 1:
	            if (rightCommand != null) {
	                onCommand(rightCommand, this);
	            }
	            return;
	        default:
	            // not a softkey: fall back to game actions
	            try {
	                // getGameAction throws IllegalArgumentException for an invalid key code, and
	                // the press is then ignored. LEFT (2) and RIGHT (5) do nothing here, unlike
	                // digit keys 4 and 6.
	                switch (this.getGameAction(keyCode)) {
	                case 8:
	                    onCommand((Command) null, (Displayable) null);
	                    break;
	                case 1:
	                    onSelect(1);
	                    break;
	                case 6:
	                    onSelect(6);
	                    break;
	                case 2:
	                case 5:
	                default:
	                    break;
	                }
	                return;
	            } catch (IllegalArgumentException ex) {
	                return;
	            }
	        }
	    }
	}

	public final void KEYREPEATED(int keyCode) {
	    this.KEYPRESSED(keyCode);
	}

	/**
	 * Non-EXIT commands fill rightCommand first, then selectCommandSlot, and are ignored once both
	 * are taken. When MainMenu adds exit and then select, exit goes on the right and select goes
	 * in the other slot.
	 */
	public void addCommand(Command cmd) {
	    if (cmd.getCommandType() == Command.EXIT) {
	        rightCommand = cmd;
	        this.refresh();
	        return;
	    } else if (rightCommand == null) {
	        rightCommand = cmd;
	    } else if (selectCommandSlot == null) {
	        selectCommandSlot = cmd;
	    }
	    this.refresh();
	}

	public final void removeCommand(Command cmd) {
	    if (rightCommand == cmd) {
	        rightCommand = null;
	    } else if (selectCommandSlot == cmd) {
	        selectCommandSlot = null;
	    }
	    this.refresh();
	}

	public final void setCommandListener(CommandListener listener) {
	}

	/**
	 * Classifies by class-name substring: 1 for "Image", 0 for "String", -1 otherwise. An
	 * out-of-range index throws from elementAt.
	 */
	public int getItemType(int index) {
	    Object item = this.items.elementAt(index);
	    String cls = item.getClass().getName();
	    if (cls.indexOf("Image") >= 0) {
	        return 1;
	    }
	    if (cls.indexOf("String") >= 0) {
	        return 0;
	    }
	    return -1;
	}

	/**
	 * A null title keeps the current one but still refreshes.
	 */
	public final void setTitle(String title) {
	    if (title != null) {
	        this.title = title;
	    }
	    this.refresh();
	}

	public final String getTitle() {
	    return title;
	}

	public void addItem(Object item) {
	    String cls = item.getClass().getName();
	    if (cls.indexOf("Image") >= 0 || cls.indexOf("String") >= 0) {
	        this.items.addElement(item);
	        this.refresh();
	    }
	}

	public final void removeItem(int index) {
	    if (index >= 0 && index < this.items.size()) {
	        this.items.removeElementAt(index);
	        this.refresh();
	    }
	}

	public abstract void onSelect(int i);
	public abstract void onCommand(Command cmd, Displayable disp);
	public abstract void refresh();
	public abstract void commandAction(Command cmd, Displayable disp);
}
