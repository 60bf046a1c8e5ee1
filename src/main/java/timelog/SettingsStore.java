/*
 * Keeps application settings in a sorted table of sixteen keyed Preference slots and stores each
 * slot as one record in the "settings" record store. Getters and setters go through select, which
 * binary-searches the table by key and points current at the matching slot. open must run first,
 * creating the store with defaults when it does not exist. load then reads each record into the
 * slot with the same key, and save writes either the dirty slots or all of them. The state,
 * serial, key and expiry fields live outside the table; load fills them from keys 91 to 93 and
 * save copies them back into those slots.
 */
package timelog;

import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
    /**
     * Persisted under key 93: save copies it into that slot and load reads it back.
     */
    private int state;
    /**
     * A time in milliseconds, persisted under key 91; getDaysLeft counts from it.
     */
    private long expiryTime = 0L;
    private RecordStore store = null;
    /**
     * Held only in memory; save and load never touch it.
     */
    private boolean traceSending;
    /**
     * serial and key share key 92: save packs serial into the low 16 bits with key above them, and
     * load splits them back, keeping 16 bits of each; serial 0x1234 with key 0xAB is stored as
     * 0xAB1234.
     */
    private int serial;
    private int key;
    /**
     * Must stay sorted by key because select binary-searches all 16 slots; a slot's index is not
     * its key, so key 9 lives in slot 8.
     */
    private Preference[] entries;
    /**
     * The slot the last select found, or a detached Preference after a miss; every getter and
     * setter works through it, so select must come right before each use.
     */
    private Preference current;

    public SettingsStore() {
        // String slots get empty text except the two labels, int slots get 0, and the key 91 and
        // 92 slots get 0 as longs.
        initEntries();
        entries[0].setString("");
        entries[1].setString("");
        entries[2].setInt(0);
        entries[3].setInt(0);
        entries[4].setInt(0);
        entries[5].setString("");
        entries[6].setString("");
        entries[7].setString("");
        entries[8].setString("Client");
        entries[9].setString("Task");
        entries[10].setInt(0);
        entries[11].setInt(0);
        entries[12].setInt(0);
        entries[13].setLong(0L);
        entries[14].setLong(0L);
        entries[15].setInt(0);
        current = new Preference();
    }

    public final String getMailServer() {
        select(1);
        return current.getString();
    }

    public final String getToAddress() {
        select(2);
        return current.getString();
    }

    public final String getFromAddress() {
        select(8);
        return current.getString();
    }

    public final String getBrowseFolder() {
        select(6);
        return current.getString();
    }

    public final String getFileName() {
        select(7);
        return current.getString();
    }

    public final String getClientLabel() {
        select(9);
        String label = (String) current.value;
        // an empty or missing label falls back to the default
        if (label == null || label.length() == 0) {
            label = "Client";
        }
        return label;
    }

    public final String getTaskLabel() {
        select(10);
        String label = (String) current.value;
        if (label == null || label.length() == 0) {
            label = "Task";
        }
        return label;
    }

    public final int getSortOrder() {
        select(3);
        return current.getInt();
    }

    public final int getViewFormat() {
        select(4);
        return current.getInt();
    }

    public final int getState() {
        return state;
    }

    public final int getPageSize() {
        select(5);
        return current.getInt();
    }

    public final boolean isAutoEnd() {
        select(11);
        // Flags are stored as ints, and only exactly 1 reads as true.
        return current.getInt() == 1;
    }

    public final int getCachedRecordId() {
        // With the cache off this returns 0 whatever id is stored under key 12.
        if (!isCacheEnabled()) {
            return 0;
        }
        select(12);
        return current.getInt();
    }

    public final boolean isCacheEnabled() {
        select(14);
        return current.getInt() == 1;
    }

    public final boolean isTraceSending() {
        return traceSending;
    }

    public final void setMailServer(String s) {
        select(1);
        current.setString(s);
    }

    public final void setToAddress(String s) {
        select(2);
        current.setString(s);
    }

    public final void setFromAddress(String s) {
        select(8);
        current.setString(s);
    }

    public final void setBrowseFolder(String s) {
        select(6);
        current.setString(s);
    }

    public final void setFileName(String s) {
        select(7);
        current.setString(s);
    }

    public final void setClientLabel(String s) {
        select(9);
        current.setString(s);
    }

    public final void setTaskLabel(String s) {
        select(10);
        current.setString(s);
    }

    public final void setSortOrder(int i) {
        select(3);
        current.setInt(i);
    }

    public final void setViewFormat(int i) {
        select(4);
        current.setInt(i);
    }

    public final void setState(int i) {
        state = i;
    }

    public final void setPageSize(int i) {
        select(5);
        current.setInt(i);
    }

    public final void setAutoEnd(boolean b) {
        int i = b ? 1 : 0;
        select(11);
        current.setInt(i);
    }

    public final void setCachedRecordId(int i) {
        select(12);
        current.setInt(i);
    }

    /**
     * Changing the flag resets the cached record id to 0; setting the current value again keeps it.
     */
    public final void setCacheEnabled(boolean b) {
        int i = b ? 1 : 0;
        // entries[index] is used directly because key 14 is always in the table, so index is never
        // negative here.
        final int index = this.select(14);
        if (entries[index].getInt() != i) {
            this.setCachedRecordId(0);
        }
        entries[index].setInt(i);
    }

    public final void setTraceSending(boolean traceSending) {
        this.traceSending = traceSending;
    }

    private void initEntries() {
        // The first argument is the key each getter selects, ascending from 1 to 93 with 13
        // absent; the second is the value kind: 1 text, 2 int, 91 a long written XOR-chained.
        entries = new Preference[16];
        entries[0] = new Preference(1, 1);
        entries[1] = new Preference(2, 1);
        entries[2] = new Preference(3, 2);
        entries[3] = new Preference(4, 2);
        entries[4] = new Preference(5, 2);
        entries[5] = new Preference(6, 1);
        entries[6] = new Preference(7, 1);
        entries[7] = new Preference(8, 1);
        entries[8] = new Preference(9, 1);
        entries[9] = new Preference(10, 1);
        entries[10] = new Preference(11, 2);
        entries[11] = new Preference(12, 2);
        entries[12] = new Preference(14, 2);
        entries[13] = new Preference(91, 91);
        entries[14] = new Preference(92, 91);
        entries[15] = new Preference(93, 2);
    }

    public final void load() {
        // Slots rebuilt here have no default values set.
        if (entries == null) {
            this.initEntries();
        }
        try {
            // Reads every record in store order; open must have run, and a store that is not open
            // ends the load silently.
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                // Errors on one record are caught per record, so the remaining records still load.
                try {
                    final int id = records.nextRecordId();
                    final byte[] record = store.getRecord(id);
                    // record layout: 4-byte key, 1-byte value kind, then the value
                    int n = 4;
                    final Preference preference = new Preference();
                    preference.key = Bytes.bytesToInt(record);
                    preference.valueKind = record[n];
                    if (preference.valueKind == 1) {
                        // Byte 5 holds the byte length (unsigned) and text starts at byte 6, in the
                        // platform default encoding, as save writes it.
                        preference.value = new String(record, n + 1 + 1, record[n + 1] & 0xFF);
                    }
                    else if (preference.valueKind == 2) {
                        final byte[] intBytes = new byte[4];
                        n = 5;
                        for (int i = 0; i < 4; ++i, ++n) {
                            intBytes[i] = record[n];
                        }
                        preference.value = new Integer(Bytes.bytesToInt(intBytes));
                    }
                    else if (preference.valueKind == 3) {
                        final byte[] longBytes = new byte[8];
                        n = 5;
                        for (int j = 0; j < 8; ++j, ++n) {
                            longBytes[j] = record[n];
                        }
                        preference.value = new Long(Bytes.bytesToLong(longBytes));
                    }
                    else if (preference.valueKind == 91) {
                        final byte[] array3 = new byte[8];
                        n = 5;
                        for (int k = 0; k < 8; ++k, ++n) {
                            array3[k] = record[n];
                        }
                        // undo the XOR chaining applied when saving
                        for (int l = 1; l < 8; ++l) {
                            array3[l] = (byte)(array3[l - 1] ^ array3[l]);
                        }
                        preference.value = new Long(Bytes.bytesToLong(array3));
                    }
                    // Keeping the record id lets save overwrite this record instead of adding a
                    // new one.
                    preference.recordId = id;
                    // Keys 91 to 93 also refresh the fields that save copies back into their
                    // slots.
                    switch (preference.key) {
                        case 91: {
                            this.expiryTime = preference.getLong();
                            break;
                        }
                        case 92: {
                            final long n2 = preference.getLong();
                            this.serial = (int)(n2 & 0xFFFFL);
                            this.key = (int)(n2 >>> 16 & 0xFFFFL);
                            break;
                        }
                        case 93: {
                            this.state = preference.getInt();
                            break;
                        }
                        default:
                            break;
                    }
                    // A record whose key is not in the table is read but not kept.
                    final int index = binarySearch(this.entries, 0, 16, preference.key);
                    if (index < 0) {
                        continue;
                    }
                    // The loaded slot replaces the default one and starts clean, so a dirty-only
                    // save does not rewrite it.
                    preference.dirty = false;
                    this.entries[index] = preference;
                }
                catch (RecordStoreException e) {}
            }
        }
        catch (RecordStoreNotOpenException e) {}
    }

    /**
     * With dirtyOnly true only dirty entries are written; false writes all 16. A
     * RecordStoreException stops the loop: entries already written are clean and the rest stay dirty.
     */
    public final void save(final boolean dirtyOnly) {
        final long n = 0L | ((long)this.serial & 0xFFFFL) | ((long)this.key << 16);
        // There is nothing to write before the table exists.
        if (this.entries == null) {
            return;
        }
        // The fields are copied into their slots before writing so keys 91 to 93 go out with
        // current values.
        final int index = this.select(92);
        if (index >= 0) {
            this.entries[index].setLong(n);
        }
        final int index2 = this.select(93);
        if (index2 >= 0) {
            this.entries[index2].setInt(this.state);
        }
        final int index3 = this.select(91);
        if (index3 >= 0) {
            this.entries[index3].setLong(this.expiryTime);
        }
        try {
            for (int i = 0; i < 16; ++i) {
                if (!dirtyOnly || this.entries[i].dirty) {
                    // Each slot is built in a fresh 512-byte buffer, and only the first length
                    // bytes are written.
                    final byte[] buffer = new byte[512];
                    final Preference entry = this.entries[i];
                    int length = 0;
                    final byte[] keyBytes = Bytes.toBytesInt(entry.key);
                    buffer[0] = keyBytes[0];
                    buffer[1] = keyBytes[1];
                    buffer[2] = keyBytes[2];
                    buffer[3] = keyBytes[3];
                    // Byte 4 is the value kind, which load uses to choose how to read the rest.
                    buffer[4] = (byte)entry.valueKind;
                    // Strings store the count of their encoded bytes, cast to one byte, at byte 5,
                    // and those bytes follow.
                    if (entry.valueKind == 1) {
                        final String s = (String)entry.value;
                        length = 5;
                        // getBytes uses the platform default encoding, the same one load decodes
                        // with.
                        final byte[] bytes = s.getBytes();
                        final int count = bytes.length;
                        buffer[length++] = (byte)count;
                        for (int j = 0; j < count; ++j, ++length) {
                            buffer[length] = bytes[j];
                        }
                    }
                    else if (entry.valueKind == 2) {
                        // An int fills bytes 5 to 8 and a long bytes 5 to 12, so those records are
                        // 9 and 13 bytes long; a string record is 6 plus its byte count.
                        final byte[] intBytes = Bytes.toBytesInt(((Integer)entry.value).intValue());
                        length = 5;
                        for (int j = 0; j < 4; ++j, ++length) {
                            buffer[length] = intBytes[j];
                        }
                    }
                    else if (entry.valueKind == 3) {
                        final byte[] longBytes = Bytes.toBytesLong(((Long)entry.value).longValue());
                        length = 5;
                        for (int j = 0; j < 8; ++j, ++length) {
                            buffer[length] = longBytes[j];
                        }
                    }
                    else if (entry.valueKind == 91) {
                        final byte[] longBytes2 = Bytes.toBytesLong(((Long)entry.value).longValue());
                        // each byte is XOR-chained with the one before it
                        for (int j = 7; j > 0; --j) {
                            // Working down from byte 7 means each step uses the unchanged byte
                            // before it, so load, working upward, gets every original byte back.
                            longBytes2[j] = (byte)(longBytes2[j - 1] ^ longBytes2[j]);
                        }
                        length = 5;
                        for (int j = 0; j < 8; ++j, ++length) {
                            buffer[length] = longBytes2[j];
                        }
                    }
                    // Record ids start at 1, so 0 means never stored. The new id is kept so later
                    // saves overwrite in place.
                    if (entry.recordId == 0) {
                        entry.recordId = store.addRecord(buffer, 0, length);
                    }
                    else {
                        store.setRecord(entry.recordId, buffer, 0, length);
                    }
                    // A slot is marked clean only after its record is written.
                    this.entries[i].dirty = false;
                }
            }
        }
        catch (RecordStoreNotOpenException e) {}
        catch (InvalidRecordIDException e) {}
        catch (RecordStoreFullException e) {}
        catch (RecordStoreException e) {}
    }

    public final boolean open() {
        try {
            // With create false, a missing store raises RecordStoreNotFoundException, which is
            // handled below by creating it.
            store = RecordStore.openRecordStore("settings", false);
            return true;
        }
        catch (RecordStoreFullException ex) {
            return false;
        }
        catch (RecordStoreNotFoundException ex2) {
            try {
                store = RecordStore.openRecordStore("settings", true);
                final Date date = new Date();
                final long time = date.getTime();
                // Expiry is set only when the store is first created; on later opens it stays 0
                // until load reads key 91.
                this.expiryTime = time + 2592500001L;
                final Date date2 = new Date();
                // stamp is the time cast to int and then taken % 65536; in the next line & binds
                // tighter than ^, so the 0xFFFF mask covers only the shifted complement, not the
                // shiftRegister result.
                final int stamp = (int)date2.getTime() % 65536;
                // the serial is derived from the creation time
                this.serial = Bytes.shiftRegister((stamp & 0xF800) >>> 11, stamp & 0x7FF) ^ ~stamp << 9 & 0xFFFF;
                // Defaults for a new store, written out by the full save below.
                this.setClientLabel("Client");
                this.setTaskLabel("Task");
                this.setFileName("timelog.txt");
                this.setAutoEnd(true);
                // This flips the flag from the constructor's 0, which also resets the cached
                // record id to 0.
                this.setCacheEnabled(true);
                this.save(false);
                return true;
            }
            catch (RecordStoreFullException ex3) {
                return false;
            }
            catch (RecordStoreException ex4) {
                return false;
            }
        }
        catch (RecordStoreException ex5) {
            return false;
        }
    }

    public final void close() {
        // Closing before a successful open does nothing.
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }

    public final String getRequestCode() {
        // The low bits hold serial; the high 16 hold the complement of serial's low 16 bits with
        // bit 11 flipped, since & binds tighter than ^. The four bytes go through Codec.encode and
        // become a String.
        return new String(Codec.encode(Bytes.toBytesInt(this.serial | (~this.serial & 0xFFFF ^ 0x800) << 16)));
    }

    public final boolean isValidKey(int n) {
        // 0 means check the key already stored.
        if (n == 0) {
            n = this.key;
        }
        // Valid when the low 11 bits of n equal the low 11 bits of shiftRegister applied to bits
        // 11 to 15 of n and to serial.
        return (n & 0x7FF) == (Bytes.shiftRegister((n & 0xF800) >>> 11, this.serial) & 0x7FF);
    }

    public final void setKey(final String s) {
        final byte[] array = new byte[64];
        // Copies s.length() bytes of s into a 64-byte buffer, so s must fit in it;
        // System.arraycopy throws otherwise.
        System.arraycopy(s.getBytes(), 0, array, 0, s.length());
        this.key = Bytes.bytesToInt(Codec.decode(array));
    }

    public final int getDaysLeft() {
        // Whole days left, truncated toward zero: 1.5 days gives 1, and half a day past expiry
        // gives 0 rather than -1; after that the result goes negative.
        return (int)((this.expiryTime - new Date().getTime()) / 86400000L);
    }

    /**
     * Points current at the slot with the key and returns its index, or a negative index with
     * current detached.
     */
    private int select(final int key) {
        final int index = binarySearch(this.entries, 0, 16, key);
        if (index >= 0) {
            this.current = this.entries[index];
        }
        else {
            this.current = new Preference();
        }
        return index;
    }

    /**
     * Half-open search of entries[low..high) by key. A miss returns -(insertion point + 1), always
     * negative; key 13 would go before key 14 at slot 12 and yields -13.
     */
    private static int binarySearch(final Preference[] entries, int low, int high, final int key) {
        // Searching key 91: middle 8 holds key 9, so low becomes 9; middle 12 holds key 14, so low
        // becomes 13; middle 14 holds key 92, so high becomes 14; middle 13 holds 91 and is
        // returned.
        while (low < high) {
            final int middle = (low + high) / 2;
            if (key < entries[middle].key) {
                high = middle;
            }
            else {
                if (key <= entries[middle].key) {
                    return middle;
                }
                low = middle + 1;
            }
        }
        return -(low + 1);
    }
}
