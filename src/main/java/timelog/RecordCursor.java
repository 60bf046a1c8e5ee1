package timelog;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RecordCursor iterates over the timelog records
 */
public final class RecordCursor {
	private RecordStoreHelper parent=null;
	private RecordStore recordStore=null;
	/**
	 * One TimeRecord is reused and overwritten by each nextRecord call, so callers must copy
	 * anything they keep before advancing.
	 */
	private TimeRecord current=null;
	private RecordEnumeration enumeration=null;
	private int count;
	//
	// Constructor for RecordCursor class
	//
	public RecordCursor(RecordStoreHelper helper) {
		super();
		current=new TimeRecord();
		parent=helper;
		recordStore=helper.getStore();
	}
	//
	// getRecord : returns assigned source record
	//
	public final TimeRecord getRecord() 
	{ return current; }
	//
	// openEnumeration : opens recordstore for enumeration
	//
	public final int openEnumeration(int option) {
		try {
			// No filter or comparator is given, so all records come back in the order RecordStore
			// chooses.
			enumeration = recordStore.enumerateRecords(null,null,false);
		} catch (RecordStoreNotOpenException e) {
		}
		return 0;
	}
	//
	// closeEnumeration : closes enumeration when no longer in use
	//
	public final int closeEnumeration() {
		// Valid only after openEnumeration. The enumeration is released and cannot be used again.
		enumeration.destroy();
		enumeration=null;
		return 0;
	}
	//
	// hasMore: returns true if enumeration has more elements to process
	//
	public final boolean hasMore() 
	{ return enumeration.hasNextElement(); }
	//
	// nextRecord : moves to next record
	//
	public final TimeRecord nextRecord() 
	{ 
		int id=0;
		try {
			id = enumeration.nextRecordId();
		} catch (InvalidRecordIDException e) {
		}
		parent.loadRecord(id,current);
		count++;
		return current; 
	}
}
