package timelog;

import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
 * Ids of the records that pass a filter, in a sort order, read one at a time into a single
 * reused TimeRecord. Sort orders: 0 none, 1 date/start descending, 2 date/start ascending.
 */
public final class RecordList implements RecordComparator {
    /** access to records */
    private RecordStoreHelper store;
    /** record ids in list order */
    private Vector ids;
    /** the record that next fills */
    private TimeRecord current;
    /** index of the record that next reads */
    private int position;
    /** sort order used by compare */
    private int sortOrder;

    /**
     * Constructor.
     * @param store store for records
     */
    public RecordList(RecordStoreHelper store) {
        this.store = store;
        ids = new Vector();
        current = new TimeRecord();
    }

    /**
     * Loads the ids of the records that pass filter (null: all) and moves to the first.
     * @return number of records
     */
    public final int loadRecords(int sortOrder, RecordFilter filter) {
        this.sortOrder = sortOrder;
        ids.removeAllElements();
        position = 0;
        try {
            RecordEnumeration en = store.getStore().enumerateRecords(filter, sortOrder == 0 ? null : this, false);
            while (en.hasNextElement()) {
                ids.addElement(new Integer(en.nextRecordId()));
            }
            en.destroy();
        } catch (RecordStoreException e) {
        }
        return ids.size();
    }

    /**
     * Orders two stored records by start date, then start time.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        long date1 = Bytes.bytesToLongAt(rec1, 0);
        long date2 = Bytes.bytesToLongAt(rec2, 0);
        int time1 = Bytes.bytesToIntAt(rec1, 8);
        int time2 = Bytes.bytesToIntAt(rec2, 8);
        int order = date1 < date2 ? -1 : date1 > date2 ? 1 : time1 < time2 ? -1 : time1 > time2 ? 1 : 0;
        if (sortOrder == 1) {
            order = -order;
        }
        if (order < 0) {
            return RecordComparator.PRECEDES;
        }
        return order > 0 ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT;
    }

    public final TimeRecord getCurrent() {
        return current;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final boolean hasNext() {
        return position < ids.size();
    }

    /**
     * Reads the record at the position into the current record and moves on.
     */
    public final void next() {
        store.loadRecord(getId(position++).intValue(), current);
    }

    public final int size() {
        return ids.size();
    }

    public final Integer getId(int index) {
        return (Integer)ids.elementAt(index);
    }

    public final void removeAt(int index) {
        ids.removeElementAt(index);
    }

    public final void clear() {
        ids.removeAllElements();
    }
}
