/*
 * Holds the text of five fixed HUD boxes in static fields and paints them over the background
 * image. Each setter stores its text and asks GameScreen for a repaint. drawHud then draws every
 * non-null box and ends with drawFooter. Nothing is drawn until loadFont has run, or after
 * releaseFont.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class  HudPanel {

    /**
     * A null text means its box is left untouched when drawing.
     */
    private static String topText = null;
    private static String leftText = null;
    private static String rightText = null;
    private static String footerLeft = null;
    private static String footerRight = null;
    private static TextRenderer font = null;

    private HudPanel() {}

    public static void loadFont() {
        font = ResourceLoader.getFont(1);
    }

    public static void setTopText(String text) {
        topText = text;
        GameScreen.requestRepaint();
    }

    public static void setFooterLeft(String text) {
        footerLeft = text;
        GameScreen.requestRepaint();
    }

    public static void setFooterRight(String text) {
        footerRight = text;
        GameScreen.requestRepaint();
    }

    public static void setLeftText(String text) {
        leftText = text;
        GameScreen.requestRepaint();
    }

    public static void setRightText(String text) {
        rightText = text;
        GameScreen.requestRepaint();
    }

    public static void releaseFont() {
        font = null;
    }

    /**
     * Expects loadFont to have run whenever footer text is set, since font is used without a check
     * here.
     */
    public static void drawFooter(Graphics g) {
        if (footerLeft != null) {
            // Clipping to the box and repainting the background under it erases the previous text
            // before the new text is drawn.
            g.setClip(7, 206, 61, 11);
            // Anchor 20 is TOP|LEFT, so the full background at the origin lines up with its
            // on-screen position.
            g.drawImage(GameScreen.backgroundImage, 0, 0, 20);
            font.drawText(g, 7 + DataUtil.averageDistance(font.textWidth(footerLeft), 61), 206, footerLeft);
        }
        if (footerRight != null) {
            g.setClip(108, 206, 61, 11);
            g.drawImage(GameScreen.backgroundImage, 0, 0, 20);
            font.drawText(g, 108 + DataUtil.averageDistance(font.textWidth(footerRight), 61), 206, footerRight);
        }
        // Restores the full-screen clip so later painting is not confined to the last box.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawHud(Graphics g) {
        // The footer is skipped here too, because drawFooter is only reached past this check.
        if (font == null) {
            return;
        }
        if (topText != null) {
            g.setClip(85, 5, 83, 11);
            g.drawImage(GameScreen.backgroundImage, 0, 0, 20);
            font.drawText(g, 85 + DataUtil.averageDistance(font.textWidth(topText), 83), 5, topText);
        }
        if (leftText != null) {
            g.setClip(7, 191, 74, 11);
            g.drawImage(GameScreen.backgroundImage, 0, 0, 20);
            font.drawText(g, 7 + DataUtil.averageDistance(font.textWidth(leftText), 74), 191, leftText);
        }
        if (rightText != null) {
            g.setClip(95, 191, 74, 11);
            g.drawImage(GameScreen.backgroundImage, 0, 0, 20);
            font.drawText(g, 95 + DataUtil.averageDistance(font.textWidth(rightText), 74), 191, rightText);
        }
        drawFooter(g);
    }
}
