/*
 * Persists game settings in a J2ME RMS record store, one record per setting: record 1 is a 'T'/'F'
 * vibration marker, records 2 to 4 are single bytes for sound level, game mode and difficulty, and
 * record 5 holds language code bytes. Each public getter or setter opens the store, seeding
 * defaults if it is empty, does one read or write, then closes it. Exceptions are swallowed, so
 * getters return false, 0 or "en" on failure. The shared byte array serves both as the seed data
 * and as the one-byte write buffer.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// RMS-persisted settings: vibration, sound level, game mode, difficulty, language.
public final class SettingsStore {
	/**
	 * Indices 0 and 1 are the vibration on and off markers; 2 to 4 seed sound level 3, mode 0 and
	 * difficulty 0. writeSetting overwrites indices 2 to 4 in place.
	 */
	private static final byte[] defaultRecord = new byte[] {
	    84 /* 'T' — on */
	    , 70 /* 'F' — off */
	    , 3,
	    0,
	    0
	};
	private static byte[] recordCache = null;
	private static RecordStore store = null;

	private static void openStore() throws RecordStoreException {
	    if (store == null) {
	        store = RecordStore.openRecordStore("Settings", true);
	    }
	    // RMS assigns record IDs from 1 upward on a fresh store, so this insertion order makes IDs
	    // 1 to 5 match the ids used by readSetting and writeSetting; vibration is seeded from
	    // index 0, so it starts on.
	    if (store.getNumRecords() == 0) {
	        store.addRecord(defaultRecord, 0, 1);
	        store.addRecord(defaultRecord, 2, 1);
	        store.addRecord(defaultRecord, 3, 1);
	        store.addRecord(defaultRecord, 4, 1);
	        recordCache = detectLocale();
	        store.addRecord(recordCache, 0, recordCache.length);
	    }
	}

	private static void closeStore() throws RecordStoreException {
	    if (store != null) {
	        store.closeRecordStore();
	        store = null;
	    }
	}

	private static byte[] detectLocale() {
	    String locale = System.getProperty("microedition.locale");
	    String lang;
	    // Keeps the first two characters, so "de-DE" becomes "de"; without the property the
	    // language is "en".
	    if (locale != null)
	        lang = locale.substring(0, 2);
	    else
	        lang = "en";
	    return lang.getBytes();
	}

	public static boolean isVibraOn() {
	    boolean on = false;
	    try {
	        // Only the 'T' marker counts as on; any other byte or a read failure gives off.
	        on = (readSetting(1) == defaultRecord[0]);
	    } catch (Exception ex) {
	    }
	    return on;
	}

	public static int getSoundLevel() {
	    int result = 0;
	    try {
	        // The stored byte is returned signed, so readable levels range from -128 to 127.
	        result = readSetting(2);
	    } catch (Exception ex) {
	    }
	    return result;
	}

	public static int getGameMode() {
	    int result = 0;
	    try {
	        result = readSetting(3);
	    } catch (Exception ex) {
	    }
	    return result;
	}

	public static int getDifficulty() {
	    int result = 0;
	    try {
	        result = readSetting(4);
	    } catch (Exception ex) {
	    }
	    return result;
	}

	public static String getLanguage() {
	    String diff = "en";
	    try {
	        try {
	            openStore();
	            byte[] lang = store.getRecord(5);
	            // A missing or empty record 5 leaves the "en" default.
	            if (lang != null && lang.length > 0) {
	                diff = new String(lang);
	            }
	            closeStore();
	        } catch (RecordStoreException ex) {
	            // ignored
	        } catch (Exception ex) {
	            // ignored
	        }
	    } catch (Throwable ex) {
	        // ignored
	    }
	    return diff;
	}

	public static void setVibra(boolean enabled) {
	    try {
	        writeSetting(1, enabled, 1);
	    } catch (Exception ex) {
	    }
	}

	public static void setSoundLevel(int level) {
	    try {
	        writeSetting(2, false, level);
	    } catch (Exception ex) {
	    }
	}

	public static void setLanguage(String lang) {
	    try {
	        openStore();
	        byte[] data = lang.getBytes();
	        store.setRecord(5, data, 0, data.length);
	        closeStore();
	    } catch (RecordStoreException ex) {
	    } catch (Exception ex) {
	    }
	}

	public static void setGameMode(int mode) {
	    try {
	        writeSetting(3, false, mode);
	    } catch (Exception ex) {
	    }
	}

	public static void setDifficulty(int level) {
	    try {
	        writeSetting(4, false, level);
	    } catch (Exception ex) {
	    }
	}

	private static void writeSetting(int id, boolean booleanValue, int intValue) throws RecordStoreException {
	    openStore();
	    switch (id) {
	    case 1:
	        // Stores a marker byte, not the boolean; intValue is ignored for this id.
	        if (booleanValue)
	            store.setRecord(id, defaultRecord, 0, 1);
	        else
	            store.setRecord(id, defaultRecord, 1, 1);
	        break;
	    case 2:
	        // The cast keeps only the low 8 bits: a level of 200 reads back as -56.
	        defaultRecord[2] = (byte) intValue;
	        store.setRecord(id, defaultRecord, 2, 1);
	        break;
	    case 3:
	        defaultRecord[3] = (byte) intValue;
	        store.setRecord(id, defaultRecord, 3, 1);
	        break;
	    case 4:
	        defaultRecord[4] = (byte) intValue;
	        store.setRecord(id, defaultRecord, 4, 1);
	        break;
	    default:
	        // The store is closed before throwing so it is not left open.
	        closeStore();
	        throw new IllegalArgumentException("SettingsStore.setValue invalid id: " + id);
	    }
	    closeStore();
	}

	private static int readSetting(int id) throws RecordStoreException {
	    openStore();
	    // Stays 1 when the record is not exactly one byte long.
	    int result = 1;
	    switch (id) {
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	        byte[] data = store.getRecord(id);
	        if (data != null && data.length == 1) {
	            result = data[0];
	        }
	        closeStore();
	        return result;
	    default:
	        closeStore();
	        throw new IllegalArgumentException("SettingsStore.getValue invalid id: " + id);
	    }
	}
}
