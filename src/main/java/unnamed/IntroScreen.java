/*
 * Full-screen intro that shows up to two images centred on black, with a white loading bar while
 * GameMIDlet.state is 1. The constructor loads the first image and loadPages loads the second.
 * startIntro shows the first page and starts a thread that repaints during loading and stops once
 * state is 2. A key press after both pages have been shown sets state 5.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;
import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends FullCn implements Runnable {
	private Image[] pages;
	private int shownPages;

	public IntroScreen() {
		pages = new Image[2];

		shownPages = 0;

		setFullScreenMode(true);

		pages[0] = ResourceLoader.tryLoadSprite("intro_1");
	}

	public final void loadPages() {
		int i = 1;
		while (i < 2) {
			// The index uses i before the increment and the name uses it after, so pages[1] gets
			// "intro_2".
			pages[i++] = ResourceLoader.tryLoadSprite("intro_" + i);
		}
	}

	public final void nextPage() {
		if (shownPages < 2) {
			shownPages++;

			repaint();
			serviceRepaints();
		}
	}

	public final void startIntro() {
		nextPage();
		(new Thread(this)).start();
	}

	public final void run() {
		// Busy loop that repaints only in state 1 and otherwise yields until state becomes 2.
		while (GameMIDlet.state != 2) {
			if (GameMIDlet.state == 1) {
				repaint();
				serviceRepaints();
			} else {
				Thread.yield();
			}
		}
	}

	public final void releasePages() {
		int i = 0;
		while (i < 2) {
			pages[i++] = null;
		}
	}

	public final synchronized void paint(Graphics g) {
		if (shownPages > 0) {
			Image currentImage = pages[shownPages - 1];
			int itemWidth = currentImage.getWidth();
			int itemHeight = currentImage.getHeight();
			int width = getWidth();
			int height = getHeight();

			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.drawImage(currentImage,
					DataUtil.averageDistance(width, itemWidth),
					DataUtil.averageDistance(height, itemHeight),
					Graphics.TOP | Graphics.LEFT);

			// loading progress bar, stage is a percentage
			if (GameMIDlet.state == 1) {
				// For example, stage 50 on a 240-pixel-wide screen fills 120 pixels.
				int drawn = (width * ResourceLoader.stage) / 100;
				g.setColor(0xFFFFFF);
				g.fillRect(0, height - 4, drawn, height);
			}
		}
	}

	public final void KEYPRESSED(int arg) {
		if (shownPages >= 2) {
			GameMIDlet.state = 5;
		}
	}
}
