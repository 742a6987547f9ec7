/*
 * Keeps text records in a RecordStore so callers can open a store, add, read or overwrite records
 * by id, and close it. Each method passes the store's exceptions on to its caller.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Records kept as text in a RecordStore.
 */
public class RecordStorage {

    /**
     * Creates the store if it does not exist yet.
     */
    public static RecordStore open(String name) throws RecordStoreException {
        return RecordStore.openRecordStore(name, true);
    }

    public static int nextRecordId(RecordStore store) throws RecordStoreException {
        // A fresh store gives id 1 first, and ids rise by one for each added record, even across a
        // close and reopen.
        return store.getNextRecordID();
    }

    /**
     * Returns the new record's id.
     */
    public static int addRecord(RecordStore store, String text) throws RecordStoreException {
        // The text is encoded with the platform's default charset, and getRecord decodes it with
        // the same default.
        byte[] data = text.getBytes();
        return store.addRecord(data, 0, data.length);
    }

    public static String getRecord(RecordStore store, int id) throws RecordStoreException {
        return new String(store.getRecord(id));
    }

    public static void setRecord(RecordStore store, String text, int id) throws RecordStoreException {
        byte[] data = text.getBytes();
        store.setRecord(id, data, 0, data.length);
    }

    public static void close(RecordStore store) throws RecordStoreException {
        store.closeRecordStore();
    }
}
