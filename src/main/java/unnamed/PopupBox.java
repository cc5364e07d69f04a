/*
 * Pre-renders a text message into a bordered off-screen image, then animates it through phases
 * advanced by update and drawn by paint. Phase 1 grows a square clip from the box centre, phase 2
 * shows the whole box, and phase 3 shrinks the clip while marking board cells for redraw. When the
 * clip reaches zero, phase 3 clears GameMIDlet.session.dialog. beginClose moves phase 2 to 3, and
 * with autoClose, phase 2 calls it on session.dialog after a countdown.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupBox {

    private boolean autoClose;
    /**
     * 0 only while the constructor runs, then 1 opening, 2 open, 3 closing.
     */
    private int phase;
    private int countdown;
    /**
     * Half the side of the square clip centred on the box.
     */
    private int animSize;
    private int originX;
    private int originY;
    private int boxWidth;
    private int boxHeight;
    private Image image = null;

    public PopupBox(String text, boolean autoClose) {
        this.autoClose = autoClose;
        countdown = 10;
        phase = 0;
        TextRenderer font = ResourceLoader.getFont(0);
        // Adds 6 pixels of padding on each side of the text.
        boxWidth = font.textWidth(text) + 6 + 6;
        boxHeight = font.textAscent(text) + 6 + 6;
        originX = DataUtil.averageDistance(GameScreen.screenWidth, boxWidth);
        originY = DataUtil.averageDistance(GameScreen.screenHeight, boxHeight);
        // The text and border are drawn once into this image; paint only copies it.
        image = Image.createImage(boxWidth, boxHeight);
        Graphics g = image.getGraphics();
        g.setColor(15132390);
        g.fillRect(0, 0, boxWidth, boxHeight);
        g.setClip(0, 0, boxWidth, boxHeight);
        font.drawText(g, 6, 6, text);
        g.setClip(0, 0, boxWidth, boxHeight);
        g.setColor(3846974);
        // Three nested rectangles, each inset one more pixel; the -1 is needed because drawRect
        // covers width+1 pixels.
        for (int i = 0; i < 3; i++) {
            g.drawRect(i, i, boxWidth - i * 2 - 1, boxHeight - i * 2 - 1);
        }
        animSize = 0;
        phase = 1;
    }

    /**
     * Ignored unless the box is fully open. Closing starts at half the larger dimension, so the
     * clip first covers the whole box.
     */
    public final void beginClose() {
        if (phase == 2) {
            if (boxWidth > boxHeight) {
                animSize = boxWidth / 2;
            } else {
                animSize = boxHeight / 2;
            }
            phase = 3;
        }
    }

    public final void update() {
        switch (phase) {
            case 1: 
                // For a 100x30 box, animSize goes 8, 16 … 56, and reaches 50 on the 7th update,
                // ending the opening phase.
                animSize += 8;
                if (boxWidth > boxHeight) {
                    if (animSize >= boxWidth / 2) {
                        phase = 2;
                    }
                } else if (animSize >= boxHeight / 2) {
                    phase = 2;
                }
                break;
            case 2: 
                // The post-decrement tests 10, 9 … 0, so the close starts on the 11th update in
                // phase 2.
                if (autoClose && countdown-- <= 0) {
                    GameMIDlet.session.dialog.beginClose();
                }
                break;
            case 3: 
                animSize -= 8;
                // mark every cell under the shrinking box for redraw
                for (int i = originX; i < originX + boxWidth + 16; i += 16) {
                    // Both loops run 16 pixels past the box edge, so the far edge is sampled as
                    // well.
                    for (int j = originY; j < originY + boxHeight + 16; j += 16) {
                        GameScreen.markDirty(GameMIDlet.session.board, Board.columnAt(i), Board.rowAt(j));
                    }
                }
                // For 100x30, closing goes 50, 42 … 2, -6, finishing after 7 updates.
                if (animSize <= 0) {
                    GameMIDlet.session.dialog = null;
                    image = null;
                    GameScreen.clearPending(null);
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (phase) {
            case 1: 
            case 3: 
                // The clip square spans animSize on each side of the box centre, so the image is
                // revealed outward from the middle.
                g.setClip(originX + boxWidth / 2 - animSize, originY + boxHeight / 2 - animSize, 2 * animSize, 2 * animSize);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the image's top-left corner
                // at the origin.
                g.drawImage(image, originX, originY, 20);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            case 2: 
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawImage(image, originX, originY, 20);
                break;
        }
    }
}
