package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import timelog.SettingsStore;
import timelog.TimeRecord;

/**
 *	Record exporter
 *
 *	Internal class used to export records as tab delimited text.
 *
 */
public final class RecordExporter {

	/**
	 * 	Write records to output stream
	 *
	 *	Writes records to an output stream in a textual tab delimited 
	 *	format compatible with spreadsheet imports. Default encoding is the 
	 *	default encoding of the underlying platform.
	 *
	 * 	@param display - Used to display alerts
	 *	@param recordStore - Recordstore to read the records from
	 *	@param outstream - Stream to write to
	 *	@param settings - Settings storage instance
	 */
	public final static int writeRecords(Display display, RecordStore recordStore, OutputStream outstream,
										 SettingsStore settings, boolean exportComments) {
		// One TimeRecord is reused for every row: each stored record is read into the same
		// instance before it is formatted.
		TimeRecord record = new TimeRecord();
		
		try {
			
			//write out header
			String header = formatHeader(settings);
			// getBytes() uses the platform default encoding. measureRecords encodes the same
			// strings the same way, and the two must stay in step because ObexSender sends that
			// sum as the OBEX length of what is written here.
			outstream.write(header.getBytes());
			
			// With no filter or comparator, rows come out in the store's enumeration order, not
			// sorted by date.
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			
			while(recordEnum.hasNextElement()) {
				byte[] data = recordEnum.nextRecord();
				record.fromBytes(data);
				String row = formatRecord(record);
				outstream.write(row.getBytes());
			}
			recordEnum.destroy();
				
			}
			catch (RecordStoreNotOpenException e) {
				String errorMessage = "Recordstore is not open" + e.toString() + ":\n" + e.getMessage();
				
				Alert alert = new Alert("Error", errorMessage, null, AlertType.ALARM);
				display.setCurrent(alert);
				// Returns -1 when the store is not open or a record cannot be read, and -2 on a
				// write error. Each also shows an alert.
				return -1;
			} catch (InvalidRecordIDException e) {
				display.setCurrent(new Alert("Error", "Error reading records", null, AlertType.ALARM));
				return -1;
			} catch (RecordStoreException e) {
				display.setCurrent(new Alert("Error", "Error reading records", null, AlertType.ALARM));
				return -1;
			} catch(IOException ioe) {
				
				String errorMessage = "Error writing records";
				// The exception text is added only when it has a message.
				if (ioe.getMessage() != null && ioe.getMessage().length() > 0) {
					errorMessage = errorMessage + "\n" + "" + ioe;
				}
				
				Alert alert = new Alert("Error!", errorMessage, null, AlertType.ERROR);
				// FOREVER keeps the error on screen until the user dismisses it.
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
						
				return -2;
			}

			return 0;	
			
	}

	/**
	 * 	Count records size
	 *
	 *	Counts the byte size of the records in the tab delimited text format.
	 *
	 * 	@param display - Used to display alerts
	 *	@param recordStore - Recordstore to read the records from
	 *	@param settings - Settings storage instance
	 */
	public final static int measureRecords(Display display, RecordStore recordStore, SettingsStore settings, boolean exportComments) {
		TimeRecord record = new TimeRecord();
		
		// Header bytes plus every row's bytes, all encoded as in writeRecords.
		int fileLength = 0;
		
		try {
			
			//get header length
			String header = formatHeader(settings);
			byte[] headerData = header.getBytes();
			
			fileLength += headerData.length; //add to overall length
			
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			
			while(recordEnum.hasNextElement()){
				byte[] data = recordEnum.nextRecord();
				
				record.fromBytes(data);
				String row = formatRecord(record);

				byte[] rowData = row.getBytes();
				fileLength += rowData.length;
			}
			recordEnum.destroy();
		} catch (RecordStoreNotOpenException e) {
			
			String errorMessage = "Recordstore is not open" + e.toString() + ":\n" + e.getMessage();
			
			Alert alert = new Alert("Error", errorMessage, null, AlertType.ALARM);
			display.setCurrent(alert);
			
			return -1;
			
		} catch (InvalidRecordIDException e) {
			// Any record store failure gives -1, which ObexSender takes as a reason to abort.
			return -1;
		} catch (RecordStoreException e) {
			return -1;
		}
		
		return fileLength;
}
	
	/**
	 *  Format header
	 *
	 *	Formats a header to the tab delimited dataform. The header is taken from the options and 
	 *  customer and project labels 
	 */
	private final static String formatHeader(SettingsStore settings)
	{	
		// Eight tab-separated columns, matching the eight fields written by formatRecord. The
		// client and task labels come from the settings.
		String header = "Date" + "\t" + "Start" + "\t" + "End" + "\t" + settings.getClientLabel() + "\t";
			   header += settings.getTaskLabel();
			   // Lines end with CRLF, as spreadsheet imports expect.
			   header += "\t" + "Comment1" + "\t" + "Comment2" + "\t" + "Comment3" + "\r\n";
		return header;
	}
	
	/**
	 * 	Format record
	 *
	 *	Formats a record to the tab delimited pure text dataformat.
	 *
	 * 	@param record - Record to format
	 */
	private final static String formatRecord(TimeRecord record)
	{	final Calendar calendar = Calendar.getInstance();
		StringBuffer strBuffer = new StringBuffer(128);
		
		calendar.setTime(record.getStartDate());
		
		strBuffer.append(calendar.get(Calendar.YEAR));
		strBuffer.append('-');
		// Calendar.MONTH is zero-based, hence the +1. No field is zero-padded: a minute of 5 after
		// hour 9 is written as "9:5".
		strBuffer.append(calendar.get(Calendar.MONTH) + 1);
		strBuffer.append('-');
		strBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
		strBuffer.append('\t');
		
		// Only hour and minute are taken from the start and end times. The date comes from the
		// start date alone.
		calendar.setTime(record.getStartTime());
		
		strBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
		strBuffer.append(':');
		strBuffer.append(calendar.get(Calendar.MINUTE));
		strBuffer.append('\t');

		//End time
		calendar.setTime(record.getEndTime());
		
		strBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
		strBuffer.append(':');
		strBuffer.append(calendar.get(Calendar.MINUTE));
		strBuffer.append('\t');
		
		//Customer field
		strBuffer.append(record.getCustomerName());
		strBuffer.append('\t');

		//Project field
		strBuffer.append(record.getProjectName());
		strBuffer.append('\t');
		
		//Category field
		strBuffer.append(record.getCategory());
		strBuffer.append('\t');

		//Note field
		strBuffer.append(record.getNote());
		strBuffer.append('\t');
		
		strBuffer.append(record.getLocation());
		strBuffer.append("\r\n");
		
		return strBuffer.toString();
	}	
}
