/*
 * Draws an animated, scrollable menu of text entries over a background image. Each entry is
 * pre-rendered into a normal and a highlighted image on a sprite frame. A worker thread started by
 * show or start runs a state machine about every 30 ms: slide-in moves the visible entries right
 * in a staggered cascade to targetX, the interactive state waits for input, and slide-out moves
 * them past the right edge. When slide-out ends the worker stops and passes the pending command
 * that onCommand recorded to commandAction. refresh recomputes row and page sizes and the visible
 * window after any item or layout change, and paint draws from that state, through the back buffer
 * when there is one.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Scrolling menu cards for the front-end
public abstract class ScrollList extends BaseCanvas implements Runnable {

	/**
	 * MENU_INACTIVE ends the worker loop and triggers the pending command; keys and onSelect act
	 * only in MENU_INTERACTIVE.
	 */
	private final static int MENU_SLIDE_IN = 2, MENU_INTERACTIVE = 1, MENU_SLIDE_OUT = 3,
			MENU_INACTIVE = 0;

	/**
	 * Static, so enabling custom labels on one list affects every list.
	 */
	private static boolean customLabels = false;

	/**
	 * x is the entry's current slide position; type 2 entries act on selection without sliding
	 * out, and the other add methods use type 1 or a given kind.
	 */
	static class Entry {
		public String label;
		public Image normalImage;
		public Image highlightImage;
		public int type, x, normalOffsetX, highlightOffsetX;
	}

	/**
	 * Renders the text twice, in the normal font over sprite state 0 and in the highlight font
	 * over state 1. Each image is as wide as the text and one line ascent high. The sprite is
	 * drawn shifted by minus the offset and minus itemOffset, so each image holds the slice of
	 * frame that sits behind the text when paint places the image at that same offset.
	 */
	public static void renderEntry(String text, Entry entry) {
		entry.label = text;
		Graphics imgGraphics = null;
		int normalWidth = textFont.textWidth(text);
		int highlightWidth = highlightFont.textWidth(text);
		entry.normalOffsetX = 7 + DataUtil.averageDistance(spriteSet.frameWidth, normalWidth);
		entry.highlightOffsetX = 7 + DataUtil.averageDistance(spriteSet.frameWidth, highlightWidth);
		entry.normalImage = Image.createImage(normalWidth, textFont.lineAscent());
		entry.highlightImage = Image.createImage(highlightWidth, highlightFont.lineAscent());
		imgGraphics = entry.normalImage.getGraphics();
		Graphics highlightGraphics = entry.highlightImage.getGraphics();
		spriteSet.setState(0);
		imgGraphics.setClip(0, 0, normalWidth, entry.normalImage.getHeight());
		spriteSet.draw(imgGraphics, -entry.normalOffsetX, -itemOffset);
		// The clip is set again before the text is drawn, so the text stays within the image
		// bounds whatever the sprite draw left.
		imgGraphics.setClip(0, 0, normalWidth, entry.normalImage.getHeight());
		textFont.drawText(imgGraphics, 0, 0, text);
		spriteSet.setState(1);
		highlightGraphics.setClip(0, 0, highlightWidth, entry.highlightImage.getHeight());
		spriteSet.draw(highlightGraphics, -entry.highlightOffsetX, -itemOffset);
		highlightGraphics.setClip(0, 0, highlightWidth, entry.highlightImage.getHeight());
		highlightFont.drawText(highlightGraphics, 0, 0, text);
	}

	private static Image introImage = null;
	private static Image gameBackground = null;
	/**
	 * What paint draws behind the menu: the intro image, or a game-scene snapshot from
	 * createBackground, which alone also sets backgroundGraphics.
	 */
	private static Image background = null;
	private static Graphics backgroundGraphics = null;

	/**
	 * Shared frame sprite loaded by the first list constructed; state 0 is the normal frame and
	 * state 1 the highlighted one.
	 */
	public static SpriteSheet spriteSet = null;

	/**
	 * Non-null while an animation thread runs, so start never launches a second one.
	 */
	private Thread worker;
	/**
	 * Set by onCommand and passed to commandAction once slide-out ends.
	 */
	private Command pendingCommand;

	private Displayable pendingDisplayable;

	public int state;

	/**
	 * Y of the title; item rows start titleHeight below it.
	 */
	public int topY;

	public int selectedIndex;

	/**
	 * Vertical offset of the text inside a sprite frame, shared by all lists.
	 */
	public static int itemOffset;

	/**
	 * Resting x that every entry slides to, computed once from the screen and frame widths.
	 */
	private static int targetX;

	/**
	 * Rows drawn and animated, set in refresh to the smaller of pageRows and the item count.
	 */
	private int visibleCount;

	public ScrollList(String title) {
		super(title);
		// Sprite and layout values are shared, so only the first list built computes them.
		if (spriteSet == null) {
			spriteSet = ResourceLoader.getSprite(2);
			targetX = DataUtil.averageDistance(getWidth(), spriteSet.frameWidth);
			itemOffset = DataUtil.averageDistance(spriteSet.frameHeight, textFont.lineAscent());
		}
		if (introImage == null) {
			loadIntroImage("intro_2");
			background = introImage;
		}
		selectedIndex = 0;
		topY = 52;
		// The menu stays still until show or start begins the animation.
		state = MENU_INACTIVE;
		refresh();
	}

	public final void slideIn() {
		state = MENU_SLIDE_IN;
		for (int i = 0; i < items.size(); i++) {
			Entry entry = (Entry) items.elementAt(i);
			// Every entry, on-page or not, restarts one frame width left of the screen.
			entry.x = -spriteSet.frameWidth;
		}
		setSelectedIndex(0, true);
	}

	public final void KEYPRESSED(int key) {
		// key 7 shows debug information
		if (key == 55) {
			// The debug box is shown from a new thread rather than from the key handler.
			Thread thread = new Thread() {
				public final void run() {
					new MessageBox(GameMIDlet.display, "Debug",
							"free memory = " + Runtime.getRuntime().freeMemory() + "\nstate = " + state
									+ "\n" + GameMIDlet.statusText);
				}
			};
			thread.start();
		}
		// Keys reach the base handler only while the menu is interactive, not during the slides.
		if (state == MENU_INTERACTIVE) {
			super.KEYPRESSED(key);
		}
	}

	public final void run() {
		try {
			int width = getWidth();
			while (state != MENU_INACTIVE) {
				Entry entry;
				long startTime = System.currentTimeMillis();
				switch (state) {
				case MENU_INTERACTIVE:
					break;
				case MENU_SLIDE_IN:
					if (items == null || items.size() <= 0) {
						break;
					}
					// Entry firstVisible always moves; each later entry moves only once the one
					// above it is more than 30 pixels past its start. With frame width 100, entry
					// 1 waits for entry 0 to pass -70, which takes three 15-pixel steps (-85, -70,
					// -55). An entry can overshoot targetX by up to 14 pixels for one frame before
					// it is snapped back.
					int index = firstVisible;
					while (index < visibleCount + firstVisible) {
						entry = (Entry) items.elementAt(index);
						if (entry.x < targetX) {
							if (index > firstVisible
									&& ((Entry) items.elementAt(index - 1)).x > -spriteSet.frameWidth + 30) {
								entry.x += 15;
							} else if (index == firstVisible) {
								entry.x += 15;
							}
						} else {
							entry.x = targetX;
						}
						++index;
					}
					// When the last visible entry arrives, every entry is set to targetX,
					// including off-page ones, and input is accepted.
					if (((Entry) items.elementAt(visibleCount - 1 + firstVisible)).x >= targetX) {
						for (int i = 0; i < items.size(); i++) {
							Entry entry2 = (Entry) items.elementAt(i);
							entry2.x = targetX;
						}
						state = MENU_INTERACTIVE;
					}
					repaint();
					serviceRepaints();
					break;
				case MENU_SLIDE_OUT:
					if (items == null || items.size() <= 0) {
						break;
					}
					// Slide-out uses the same cascade to the right, each entry following once the
					// one above it is more than 30 pixels past targetX.
					int index2 = firstVisible;
					while (index2 < visibleCount + firstVisible) {
						entry = (Entry) items.elementAt(index2);
						if (index2 > firstVisible && ((Entry) items.elementAt(index2 - 1)).x > targetX + 30) {
							entry.x += 15;
						} else if (index2 == firstVisible) {
							entry.x += 15;
						}
						++index2;
					}
					// The slide ends when the last visible entry reaches the screen width; that
					// final frame is not repainted.
					if (((Entry) items.elementAt(visibleCount - 1 + firstVisible)).x >= width) {
						state = MENU_INACTIVE;
					} else {
						repaint();
						serviceRepaints();
					}
					break;
				}
				// Each tick waits out the rest of a 30 ms frame: 12 ms of work waits 18 ms, and 30
				// ms or more only yields.
				long elapsed = System.currentTimeMillis() - startTime;
				long wait = 30L - elapsed;
				if (wait > 0L) {
					synchronized (this) {
						wait(wait);
					}
				} else {
					Thread.yield();
				}
			}
			// Clearing worker lets a later start launch a fresh thread; the pending command then
			// runs on this worker thread.
			stop();
			if (state == MENU_INACTIVE) {
				commandAction(pendingCommand, pendingDisplayable);
			}
		} catch (Exception ex) {
			String errorText = "Custom list: run failed - " + ex.toString();
			GameMIDlet.statusText = GameMIDlet.statusText + "\n" + errorText;
			new MessageBox(GameMIDlet.display, "Error", errorText);
		}
	}

	/**
	 * Slides the menu in from the first item and starts its worker.
	 */
	public final void show() {
		setSelectedIndex(0, true);
		slideIn();
		start();
	}

	/**
	 * The slide-in state is set only when a new worker is created; a running worker keeps its
	 * state.
	 */
	public final synchronized void start() {
		if (worker == null) {
			worker = new Thread(this);
			state = MENU_SLIDE_IN;
			worker.start();
		}
	}

	public final synchronized void stop() {
		// Does not interrupt the thread; the loop ends on its own once state becomes inactive.
		if (worker != null) {
			worker = null;
		}
	}

	/**
	 * Custom labels: the softkey labels go to the HUD footer instead of being painted by the list.
	 */
	public void enableCustomLabels() { customLabels = true; }
	public void disableCustomLabels() { customLabels = false; }

	public final void setTopY(int topY) {
		this.topY = topY;
		refresh();
	}

	/**
	 * Sets the title x position; -1 centres the title.
	 */
	public final void setTitleX(int x) {
		if (x != -1) {
			titleX = x;
		} else {
			titleX = DataUtil.averageDistance(screenWidth, titleFont.textWidth(title));
		}
		refresh();
	}

	public final void addCommand(Command c) {
		super.addCommand(c);
		// With custom labels on, the footer labels are refreshed and drawn into
		// backgroundGraphics, which exists only after createBackground has taken a game-scene
		// snapshot.
		if (customLabels) {
			if (rightCommand != null) {
				HudPanel.setFooterRight(rightCommand.getLabel());
			}
			if (selectCommandSlot != null) {
				HudPanel.setFooterLeft(selectCommandSlot.getLabel());
			}
			HudPanel.drawFooter(backgroundGraphics);
		}
	}

	public final void addItem(final Object item) {
		final String className = item.getClass().getName();
		// Only objects whose class name contains "String" are added; anything else is ignored.
		if (className.indexOf("String") >= 0) {
			items.addElement(new Entry() { {
				type = 1;
				x = -spriteSet.frameWidth;
				renderEntry((String) item, this);
			} });
			// Adding an item resets the selection and scroll to the top.
			firstVisible = selectedIndex = 0;
			refresh();
		}
	}

	public final void appendItem(final String text) {
		if (text == null) {
			return;
		}
		items.addElement(new Entry() { {
			type = 1;
			x = -spriteSet.frameWidth;
			renderEntry(text, this);
		} });
		firstVisible = selectedIndex = 0;
		refresh();
	}

	public final void addItemOfType(final String text, final int kind) {
		if (text == null) {
			return;
		}
		items.addElement(new Entry() { {
			type = kind;
			x = -spriteSet.frameWidth;
			renderEntry(text, this);
		} });
		firstVisible = selectedIndex = 0;
		refresh();
	}

	public final void insertItem(int index, final String text) {
		// An index equal to the size appends; the selection and scroll are kept, with refresh
		// clamping them.
		if (index < 0 || index > items.size()) {
			return;
		}
		if (text == null) {
			return;
		}
		items.insertElementAt(new Entry() { {
			type = 1;
			x = -spriteSet.frameWidth;
			renderEntry(text, this);
		} }, index);
		refresh();
	}

	public final void replaceItem(int index, final String text) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		if (text == null) {
			return;
		}
		// The existing entry is rendered again in place and keeps its type and slide position.
		Entry entry = (Entry) items.elementAt(index);
		renderEntry(text, entry);
		refresh();
	}

	public final void clearItems() {
		// No refresh here, so visibleCount keeps its old value until something else refreshes.
		items.removeAllElements();
	}

	public final void pointerPressed(int x, int y) {
		boolean outsideItems = false;
		boolean outsideSoftkeys = false;
		// The tap area covers only the rows actually drawn.
		int shown = pageRows < items.size() ? pageRows : items.size();
		if (y < topY + titleHeight || y > topY + titleHeight + shown * this.rowHeight) {
			outsideItems = true;
		}
		// The softkey areas are the left label (x up to 1 + leftLabelWidth) and the right label (x
		// from screenWidth - rightLabelWidth - 1) in the command bar; the middle of the bar counts
		// as outside.
		if (y < screenHeight - commandBarHeight || x > 1 + leftLabelWidth && x < screenWidth - rightLabelWidth - 1) {
			outsideSoftkeys = true;
		}
		if (outsideItems && outsideSoftkeys) {
			return;
		}
		if (!outsideItems) {
			int tapped;
			// tapping the selected item again selects it
			if ((tapped = firstVisible + (y - topY - titleHeight) / this.rowHeight) == selectedIndex) {
				onCommand((Command) null, (Displayable) null);
				return;
			}
			selectedIndex = tapped;
			repaint();
		} else {
			// The right label fires rightCommand; any other spot in the bar fires the select-slot
			// command.
			if (x > screenWidth - rightLabelWidth - 1) {
				onCommand(rightCommand, this);
			} else {
				onCommand(selectCommandSlot, this);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
	}

	public static void loadIntroImage(String imgName) {
		try {
			// Loaded once; if loading fails, introImage stays null and paint fills the screen with
			// black.
			if (introImage == null) {
				introImage = ResourceLoader.loadSprite(imgName);
			}
		} catch (IOException e) {
		}
	}

	public static void createBackground(boolean introLoaded, GameScreen scr) {
		// True reuses the intro image; false renders the game scene once into a screen-sized
		// image, so the menu shows a still copy of it.
		if (introLoaded == true) {
			background = introImage;
		} else {
			gameBackground = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
			scr.drawScene(gameBackground.getGraphics());
			background = gameBackground;
			backgroundGraphics = background.getGraphics();
		}
	}

	public final int getItemType(int index) {
		return 0;
	}

	public final String getItemText(int index) {
		Entry entry = (Entry) items.elementAt(index);
		return entry.label;
	}

	public final void setSelectedIndex(int index, boolean set) {
		// Ignored when set is false or the index is out of range; it neither scrolls nor repaints.
		if (!set || index < 0 || index >= items.size()) {
			return;
		}
		selectedIndex = index;
	}

	public final void onSelect(int key) {
		if (state != MENU_INTERACTIVE) {
			return;
		}
		switch (key) {
		case Canvas.UP:
			if (selectedIndex > 0) {
				--selectedIndex;
				// Moving up scrolls once the selection reaches the second visible row, keeping one
				// row above it, until the list top.
				if (selectedIndex < firstVisible + 1 && firstVisible != 0) {
					--firstVisible;
				} else {
					break;
				}
			} else {
				// Wrapping from the top selects the last item and scrolls so it ends the page: 10
				// items and pageRows 4 give firstVisible 6.
				selectedIndex = items.size() - 1;
				firstVisible = selectedIndex - (pageRows - 1);
				if (firstVisible < 0) {
					firstVisible = 0;
				}
			}
			break;

		case Canvas.DOWN:
			if (selectedIndex < items.size() - 1) {
				++selectedIndex;
				// Moving down scrolls once the selection is more than pageRows - 2 rows below
				// firstVisible, except on the last item: with pageRows 4 and firstVisible 0,
				// moving to index 3 makes firstVisible 1.
				if (selectedIndex - firstVisible > pageRows - 2
						&& selectedIndex != items.size() - 1) {
					++firstVisible;
				}
			} else {
				selectedIndex = 0;
				firstVisible = 0;
			}
			break;
		}
		repaint();
	}

	public final void onCommand(Command a, Displayable b) {
		// A null command stands for a tap on the selected item and becomes List.SELECT_COMMAND.
		if (a == null) {
			pendingCommand = List.SELECT_COMMAND;
			pendingDisplayable = this;
		} else {
			pendingCommand = a;
			pendingDisplayable = b;
		}
		Entry entry;
		// items of type 2 act at once, the others slide the menu out first
		if ((entry = (Entry) items.elementAt(selectedIndex)).type == 2 && a != null
				&& a.getCommandType() == Command.SCREEN) {
			commandAction(pendingCommand, pendingDisplayable);
		} else if (entry.type == 2 && a == null) {
			commandAction(pendingCommand, pendingDisplayable);
		} else {
			// run passes the pending command to commandAction when the slide-out ends.
			state = MENU_SLIDE_OUT;
		}
	}

	public final void refresh() {
		if (spriteSet == null) { return; }
		if (title != null) {
			titleHeight = titleFontHeight + 4;
		} else {
			titleHeight = 0;
		}
		this.rowHeight = spriteSet.frameHeight + 2;
		commandBarHeight = commandFontHeight + 2;
		if (selectCommandSlot != null) {
			leftLabelWidth = commandFont.textWidth(selectCommandSlot.getLabel());
		}
		if (rightCommand != null) {
			rightLabelWidth = commandFont.textWidth(rightCommand.getLabel());
		}
		// Rows fit the height left after the title, command bar and one spare row, rounded up:
		// screen 320, topY 52, title 20, bar 16 and row 30 leave 202, which is 6 rows with 22
		// over, so pageRows is 7.
		int available = screenHeight - topY - titleHeight - commandBarHeight - this.rowHeight;
		pageRows = available / this.rowHeight;
		pageRows += available % this.rowHeight > 0 ? 1 : 0;
		visibleCount = pageRows < items.size() ? pageRows : items.size();
		// With no items, selectedIndex becomes -1; paint then draws no rows.
		if (selectedIndex > items.size() - 1) {
			selectedIndex = items.size() - 1;
		}
		// Clamps the scroll so the last page is full.
		if (firstVisible > items.size() - visibleCount) {
			firstVisible = items.size() - visibleCount;
		}
		repaint();
	}

	public final synchronized void paint(Graphics g) {
		try {
			Graphics screenGraphics = null;
			// With a back buffer, everything is drawn off-screen and copied to the screen at the
			// end.
			if (backBuffer != null) {
				screenGraphics = g;
				g = backBuffer.getGraphics();
			}
			if (background != null) {
				int bgWidth = background.getWidth();
				int bgHeight = background.getHeight();
				g.drawImage(background, DataUtil.averageDistance(screenWidth, bgWidth),
						DataUtil.averageDistance(screenHeight, bgHeight), Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (title != null) {
				titleFont.drawText(g, titleX, topY, title);
			}
			// Visible rows get state-0 frames, then the selected row is drawn again on top with
			// the state-1 frame and its highlight image.
			if (items.size() > 0) {
				spriteSet.setState(0);
				int i;
				for (i = 0; i < visibleCount; ++i) {
					Entry entry = (Entry) items.elementAt(i + firstVisible);
					spriteSet.draw(g, entry.x, topY + titleHeight + i * this.rowHeight);
					// The clip is reset after each sprite draw so the text image is not cut off.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(entry.normalImage, entry.x + entry.normalOffsetX, topY + titleHeight + i
							* this.rowHeight + itemOffset, Graphics.LEFT | Graphics.TOP);
				}
				spriteSet.setState(1);
				if (items.size() > 0) {
					Entry entry;
					spriteSet.draw(g, (entry = (Entry) items.elementAt(selectedIndex)).x, topY
							+ titleHeight + (selectedIndex - firstVisible) * this.rowHeight);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(entry.highlightImage, entry.x + entry.highlightOffsetX, topY + titleHeight
							+ (selectedIndex - firstVisible) * this.rowHeight + itemOffset,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			if (!customLabels) {
				Command select = selectCommandSlot, right = rightCommand; // the menu's worker may change them meanwhile
				if (select != null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					commandFont.drawText(g, 1, screenHeight - commandBarHeight + 2, select.getLabel());
				}

				if (right != null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					commandFont.drawText(g, screenWidth - rightLabelWidth - 1, screenHeight - commandBarHeight + 2,
							right.getLabel());
				}
			}
			if (GameScreen.messageIcon != null) {
				GameScreen.messageIcon.draw(g, 4, 4);
			}
			if (screenGraphics != null) {
				screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		} catch (final Exception ex) {
			GameMIDlet.statusText = GameMIDlet.statusText + "\n" + ex.toString();
			Thread thread = new Thread() {
				public final void run() {
					new MessageBox(GameMIDlet.display, "Paint failed: ", ex.toString());
				}
			};
			thread.start();
		}
	}

}
