package timelog;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Opens the "timelog" record store and reads, writes and deletes TimeRecords in it. A record's
 * id in the store is its sequence number.
 */
public final class RecordStoreHelper {
    /** display */
    private Display display;
    /** the records */
    private RecordStore store;

    /**
     * Constructor.
     * @param display display
     */
    public RecordStoreHelper(Display display) {
        this.display = display;
    }

    /**
     * Opens the store, creating it if absent.
     * @return false if it cannot be opened
     */
    public final boolean open() {
        try {
            store = RecordStore.openRecordStore("timelog", true);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        store = null;
    }

    public final RecordStore getStore() {
        return store;
    }

    public final RecordCursor newCursor() {
        return new RecordCursor(this);
    }

    /**
     * Reads record id into r, which comes back unmodified with id as its sequence.
     * @return 0 when read, 1 otherwise
     */
    public final int loadRecord(int id, TimeRecord r) {
        try {
            r.fromBytes(store.getRecord(id));
        } catch (RecordStoreException e) {
            return 1;
        }
        r.setSequence(id);
        r.clearModified();
        return 0;
    }

    /**
     * Adds r when its sequence is 0, setting the sequence, else overwrites record sequence.
     * @return the record id, or -1 on failure
     */
    public final int saveRecord(TimeRecord r) {
        // Each of the five texts takes at most a length byte and 255 bytes after 16 fixed bytes.
        byte[] data = new byte[16 + 5 * 256];
        int length = r.toBytes(data);
        try {
            if (r.getSequence() == 0) {
                r.setSequence(store.addRecord(data, 0, length));
            } else {
                store.setRecord(r.getSequence(), data, 0, length);
            }
        } catch (RecordStoreException e) {
            return -1;
        }
        return r.getSequence();
    }

    public final void deleteRecord(int id) {
        try {
            store.deleteRecord(id);
        } catch (RecordStoreException e) {
        }
    }
}
