/*
 * Loads the game's shared sprites, fonts, background and sound players into static arrays and
 * hands them out by index. init runs loadAssets then loadSounds, raising stage from 10 to 70 as
 * each step finishes, so stage shows how far loading got. An exception escaping either step stops
 * the rest and is swallowed. After releaseAll, getFont and getSound return null and getSprite
 * throws.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceLoader {

    public static int stage = 0;
    private static GameMIDlet midlet = null;
    /**
     * Index 0 holds the looping intro music and index 1 the blast effect.
     */
    private static Player[] sounds = new Player[2];
    private static SpriteSheet[] sprites = new SpriteSheet[3];
    private static TextRenderer[] fonts = new TextRenderer[2];

    public static void init(GameMIDlet m) {
        // Must be set before loadSounds, because createPlayer reads resources through midlet's
        // class.
        midlet = m;
        try {
            loadAssets();
            loadSounds();
        } catch (Exception e) {}
    }

    public static String langPath(String s) {
        return "/lang/" + s;
    }

    public static Image loadSprite(String name) throws IOException {
        String path = "/sprite/" + name + ".png";
        return Image.createImage(path);
    }

    private static Image loadFontImage(String name) throws IOException {
        String path = "/font/" + name + ".png";
        return Image.createImage(path);
    }

    private static SpriteSheet createSprite(String path, int cols, int rows) {
        return new SpriteSheet(path, cols, rows);
    }

    public static Image tryLoadSprite(String name) {
        try {
            return loadSprite(name);
        } catch (IOException e) {
            return null;
        }
    }

    private static void loadAssets() {
        sprites[0] = createSprite("cellmarker", 6, 4);
        stage = 10;
        sprites[1] = createSprite("ship", 7, 1);
        stage = 20;
        sprites[2] = createSprite("torpedo", 1, 2);
        stage = 30;
        fonts[0] = createFont("big");
        stage = 40;
        fonts[1] = createFont("mid");
        stage = 50;
        try {
            GameScreen.backgroundImage = loadSprite("back");
            // A missing background leaves stage at 50 but the fonts stay loaded.
            stage = 60;
        } catch (IOException e) {}
    }

    private static void loadSounds() {
        // In MMAPI, a loop count of -1 repeats indefinitely; the blast plays once.
        sounds[0] = createPlayer("intro.mid", "audio/midi", -1);
        sounds[1] = createPlayer("blast.amr", "audio/amr", 1);
        stage = 70;
    }

    private static Player createPlayer(String file, String type, int loop) {
        Player p = null;
        try {
            // A missing file gives a null stream, so Manager.createPlayer throws, the exception is
            // caught, and the slot holds null.
            InputStream is = midlet.getClass().getResourceAsStream("/sound/" + file);
            p = Manager.createPlayer(is, type);
            // realize and prefetch bring the player to PREFETCHED before its loop count and volume
            // are set. A failure after createPlayer returns a player that is only partly set up.
            p.realize();
            p.prefetch();
            p.setLoopCount(loop);
            SoundManager.setVolume(SettingsStore.getSoundLevel(), p);
        } catch (Exception e) {}
        return p;
    }

    private static TextRenderer createFont(String style) {
        TextRenderer tf = new TextRenderer();
        // Strings are compared by reference, so only the interned literals "big" and "mid" match;
        // any other style returns a renderer with no glyphs added.
        if (style == "big") {
            int[] widths = {
                3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 5, 4, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 1,
                5, 1, 6, 1, 7, 7, 6, 6, 6, 6, 7, 6, 3, 6, 7, 6, 8, 7, 7, 6, 8, 6, 6, 7, 6, 7, 7, 7, 7, 6
            };
            int[] widthsRu = {
                7, 7, 7, 6, 7, 6, 7, 6, 7, 7, 7, 6, 8, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 6, 7, 8, 7, 7, 6, 6, 8, 6
            };
            try {
                // An IOException on the first image skips the second addGlyph as well.
                tf.addGlyph(new BitmapFont(loadFontImage("en/font_big"), widths, 33, 90, 6, 10));
                tf.addGlyph(new BitmapFont(loadFontImage("ru/font_big"), widthsRu, 1040, 1071, 4, 8));
            } catch (IOException e) {}
        } else if (style == "mid") {
            int[] widths = {
                3, 5, 1, 1, 1, 1, 3, 4, 4, 1, 5, 4, 5, 3, 3, 6, 4, 6, 6, 6, 5, 6, 6, 6, 6, 3, 3, 1,
                5, 1, 5, 1, 6, 6, 6, 6, 5, 5, 6, 6, 5, 5, 6, 5, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 7, 7, 6, 6, 1, 1
            };
            int[] widthsRu = {
                6, 6, 6, 5, 7, 5, 7, 5, 6, 6, 6, 6, 7, 6, 7, 6, 5, 5, 5, 6, 7, 7, 7, 6, 6, 7, 6, 7, 5, 5, 7, 6
            };
            try {
                tf.addGlyph(new BitmapFont(loadFontImage("en/font_mid"), widths, 33, 90, 3, 20));
                tf.addGlyph(new BitmapFont(loadFontImage("ru/font_mid"), widthsRu, 1040, 1071, 2, 16));
            } catch (IOException e) {}
        }
        return tf;
    }

    public static SpriteSheet getSprite(int idx) {
        // Returns the result of copy() on the shared sheet, never the stored sheet itself.
        return sprites[idx].copy();
    }

    public static TextRenderer getFont(int idx) {
        return fonts[idx];
    }

    public static Player getSound(int idx) {
        return sounds[idx];
    }

    public static void releaseAll() {
        int i;
        for (i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
        for (i = 0; i < sounds.length; i++) {
            // The try lets a null slot or a failing close skip to nulling the slot, so the loop
            // always reaches every player.
            try {
                sounds[i].close();
            } catch (Exception e) {}
            sounds[i] = null;
        }
    }
}
