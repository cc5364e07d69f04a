/*
 * Loads localized strings from a key/value resource chosen by locale, falling back to English, and
 * looks them up by key.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceStrings {
    private static Hashtable strings = new Hashtable();

    private ResourceStrings() {
    }

    /**
     * Uses the locale's first two characters as the file name, so "de-DE" reads de.res, and a null
     * locale uses en. A locale shorter than two characters makes substring throw. en.res is tried
     * only when the language file is missing.
     */
    public static void load(GameMIDlet midlet, String locale) {
        String language;
        if(locale != null) {
            language = locale.substring(0, 2);
        } else {
            language = "en";
        }

        String fileName = language + ".res";
        if(!loadTable(midlet, ResourceLoader.langPath(fileName))) {
            loadTable(midlet, ResourceLoader.langPath("en.res"));
        }

    }

    private static boolean loadTable(GameMIDlet midlet, String path) {
        InputStream resource;
        if((resource = midlet.getClass().getResourceAsStream(path)) == null) {
            return false;
        } else {
            try {
                DataInputStream input = new DataInputStream(resource);

                String key;
                String value;
                // The file is a sequence of UTF key and value strings. readUTF throws at end of
                // stream rather than returning null, so the loop ends through EOFException. Any IO
                // error still counts as loaded, and the pairs read so far are kept.
                while((key = input.readUTF()) != null && (value = input.readUTF()) != null) {
                    strings.put(key, value);
                }

                return true;
            } catch (EOFException e) {
                return true;
            } catch (IOException e) {
                return true;
            } finally {
                try {
                    resource.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String get(String key) {
        String value;
        // Missing keys return the literal NOTFOUND instead of null.
        return (value = (String)strings.get(key)) == null?"NOTFOUND":value;
    }
}
