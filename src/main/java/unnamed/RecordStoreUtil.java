/*
 * Persists byte arrays in MIDP record stores, one record per store, with the store named by a
 * prefix and a key: images under "i_", strings under "s_", and credentials in the fixed stores
 * "U_", "P_" and "L_". saveRecord deletes and recreates the store so the new record gets ID 1,
 * which readRecord reads back. Failures come back as false, null, an empty string or a default
 * value rather than as exceptions.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreUtil {
    
    public static char[] FORBIDDEN_CHARS={39,126,38,64};
    
    /**
     * Treats each character as one Latin-1 byte and decodes those bytes as UTF-8, which restores
     * UTF-8 text that was read byte by byte. Any exception yields an empty string.
     */
    public final static String fromLatin1ToUtf8(String text){
    	
    	try {
			return new String(text.getBytes("ISO8859-1"),"UTF-8");
		} catch (Exception e) {
			return "";
			
		}
    	
    }
    
    public final static boolean  containsForbidden(String text){
        
        // Null or empty text counts as forbidden, so callers reject it like text holding a listed
        // character.
        if(text==null || text.equals("")){return true;}
        
        for(int i=0;i<FORBIDDEN_CHARS.length; i++){
            
            if(text.indexOf(FORBIDDEN_CHARS[i])!=-1){return true;}
            
        }

        return false;
        
    }

    /**
     * Returns true only when non-null data was written. Null data still replaces any previous
     * store with an empty one.
     */
    public static boolean saveRecord(byte[] data, String name) {

        RecordStore store = null;

        try {
            // Deleting a store that does not exist yet throws; the exception is ignored so the
            // first save still works.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }

        try {
            store = RecordStore.openRecordStore(name, true);

            if (data != null) {
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                return true;
            } else {
                store.closeRecordStore();
                return false;
            }

        } catch (RecordStoreException ex) {
            // On failure, the store is closed if it was opened, and the method reports false.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return false;
            } catch (RecordStoreException ex2) {
                return false;
            }
        } finally {
            store = null;
            data = null;
        }

    }

    /**
     * Opens the store without creating it and reads record 1. Returns null when the store is
     * missing, has no record 1, or any record-store call fails.
     */
    public static byte[] readRecord(String name) {

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;

        } catch (RecordStoreException ex) {

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return null;
            } catch (RecordStoreException ex2) {
                return null;
            }

        } finally {
            store = null;

        }
    }

    public static boolean saveImage(byte[] data, String name) {
        return RecordStoreUtil.saveRecord(data, "i_" + name);
    }

    public static byte[] readImage(String name) {

        return RecordStoreUtil.readRecord("i_" + name);

    }

    public static String readString(String name) {

        byte[] record = RecordStoreUtil.readRecord("s_" + name);

        if (record != null) {
            // Decodes with the platform default encoding, matching the getBytes call in
            // saveString.
            return new String(record);
        } else {
            return "";
        }

    }

    public static void saveString(String value, String name) {

        RecordStoreUtil.saveRecord(value.getBytes(),
                "s_" + name);

        value = null;

    }

    /**
     * Save username, password and last ID as byte arrays in RecordStore.
     */
    public static void saveCredentials(String username, String password, String lastId) {
        byte[] userData = username.getBytes();
        byte[] passData = password.getBytes();
        byte[] lIdData = lastId.getBytes();
        // Each store is written independently; saveRecord's result is ignored, so one failed write
        // does not stop the others.
        RecordStoreUtil.saveRecord(userData, "U_");
        RecordStoreUtil.saveRecord(passData, "P_");
        RecordStoreUtil.saveRecord(lIdData, "L_");
    }

    /**
     * Load stored credentials. Returns array: [0]=username, [1]=password.
     */
    public static String[] loadCredentials() {
        // Entries with no stored record stay as empty strings.
        String[] result = new String[]{"", ""};
        byte[] userData = RecordStoreUtil.readRecord("U_");
        byte[] passData = RecordStoreUtil.readRecord("P_");
        if (userData != null) {
            result[0] = new String(userData);
        }
        if (passData != null) {
            result[1] = new String(passData);
        }
        return result;
    }

    /**
     * Load the stored last ID. Returns "-1" if none saved.
     */
    public static String loadLastId() {
        byte[] lIdData = RecordStoreUtil.readRecord("L_");
        if (lIdData != null) {
            return new String(lIdData);
        }
        return "-1";
    }
}
