package timelog;

import java.util.Calendar;
import java.util.Date;

/**
 * Timelog Record model 
 * keep a single row record
 */
public final class TimeRecord {
	private int sequence=0;
	private Date startDate=new Date();
	/**
	 * Start and end times are whole seconds since the epoch, narrowed to int by the setters.
	 */
	private int startTime=0;
	private int endTime=0;
	private String customerName;
	private String projectName;
	private String category;
	private String note;
	private String location;
	private boolean modified=false;

	//
	// Constructor for TimeRecord class
	// 
	public TimeRecord() {
		super();
		customerName="";
		projectName="";
		category="";
		note="";
		location="";
	}

	public final boolean isModified() { return modified; }
	public final void markModified() { modified=true; }
	public final void clearModified() { modified=false; }
	//
	// setSequence: Sets sequence number
	//
	public final void setSequence(int seq) {
		sequence=seq;
		modified=true;
	}
	//
	// getSequence: Retrieves sequence number
	//
	public final int getSequence()
	{ return sequence; }
	//
	// setCustomerName: Set customer name
	//
	public final void setCustomerName(String name) {
		customerName=name;
		modified=true;
	}
	//
	// setProjectName: Set project name
	//
	public final void setProjectName(String name) {
		projectName=name;
		modified=true;
	}
	//
	// setStartDate: Sets starting date
	//
	public final void setStartDate(Date date) {
		startDate=date;
		modified=true;
	}
	//
	// setStartTime: Sets starting time
	//
	public final void setStartTime(Date date) {
		// Milliseconds become seconds, dropping the remainder. For example, 90,000,500 ms is
		// stored as 90,000.
		startTime=(int) (date.getTime()/1000);
		modified=true;
	}
	//
	// setEndTime: Sets ending time
	//
	public final void setEndTime(Date date) { 
		endTime=(int) (date.getTime()/1000);
		modified=true;
	}
	//
	// setCategory: Sets activity category
	//
	public final void setCategory(String name) { 
		category=name;
		modified=true;
	}
	//
	// setNote: Sets activity note
	//
	public final void setNote(String name) { 
		note=name;
		modified=true;
	}
	//
	// setLocation: Sets activity location
	//
	public final void setLocation(String name) { 
		location=name;
		modified=true;
	}
	//
	// getCustomerName: Retrieves customer name.
	//
	public final String getCustomerName() { return customerName; }
	//
	// getProjectName: Retrieves project name
	//
	public final String getProjectName()  { return projectName; }
	//
	// getStartDate: Retrieves starting date
	//
	public final Date getStartDate()      { return startDate; }
	//
	// formatDate: Formats starting date
	//
	public final String formatDate(final int format) {
		String temp="";
		Calendar date = Calendar.getInstance();
		date.setTime(startDate);   
		// Format 1 gives month/day and format 2 gives day/month. Any other value returns an empty
		// string. Calendar months count from zero, so one is added, and neither part is
		// zero-padded, so the 7th of March is "3/7" or "7/3".
		if (format==1) // MM/DD
		{
			temp=Integer.toString(date.get(Calendar.MONTH)+1) + "/";
			temp+=Integer.toString(date.get(Calendar.DAY_OF_MONTH));
		}
		else if (format==2) // DD/MM
		{
			temp=Integer.toString(date.get(Calendar.DAY_OF_MONTH)) + "/";
			temp+=Integer.toString(date.get(Calendar.MONTH)+1);
		}
		return temp;
	}
	//
	// getStartTime: Retrieves starting time
	//
	public final Date getStartTime()      {
		Date temp = new Date(); 
		temp.setTime(startTime*1000); 
		return temp;
	}
	//
	// formatTime: Formats starting time as HH:MM
	//
	public final String formatTime() {
		String temp;
		Date thisTime = new Date();
		Calendar time = Calendar.getInstance();  
		thisTime.setTime(startTime*1000);
		time.setTime(thisTime);
		// Hour and minute are not zero-padded, so 9:05 renders as "9:5".
		temp=(Integer.toString(time.get(Calendar.HOUR_OF_DAY))) + ":";
		temp+=Integer.toString(time.get(Calendar.MINUTE));
		return temp;
	}
	//
	// getEndTime: Retrieves ending time
	//
	public final Date getEndTime()        {
		Date temp = new Date();
		temp.setTime(endTime*1000);
		return temp;
	}
	//
	// getDuration: Determines duration for the row
	//
	public final int getDuration() {
		int duration;
		// A negative difference is treated as crossing midnight, so one day (86,400 s) is added.
		// For example, start 23:00 (82,800) and end 01:00 (3,600) give -79,200 + 86,400 = 7,200 s.
		duration=endTime - startTime;
		if (duration < 0)
			duration+=(60*60*24);
		return duration;
	}
	//
	// getCategory: Retrieves category name
	//
	public final String getCategory()     { return category; }
	//
	// getNote: Retrieves note
	//
	public final String getNote()         { return note; }
	//
	// getLocation: Retrieves location name
	//
	public final String getLocation()     { return location; }
	//
	// clearAll: Wipes record clean, start date is today at midnight,
	// start and end times are the current time of day on 1970-01-01
	//
	public final void clearAll() {
	    Calendar date = Calendar.getInstance();  
		Date thisTime = new Date();
		Date nextTime = new Date();
		date.setTime(thisTime);   
		date.set(Calendar.HOUR_OF_DAY,0);
		date.set(Calendar.MINUTE,0);
		date.set(Calendar.SECOND,0);
		date.set(Calendar.MILLISECOND,0);
		thisTime=date.getTime();
		setStartDate(new Date(thisTime.getTime()));
		date.setTime(nextTime);
		// Only the time of day is kept, moved onto 1970-01-01, so the second counts stay within
		// about one day of the epoch and fit the int fields.
		date.set(Calendar.MONTH,Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH,1);
		date.set(Calendar.YEAR,1970);
		nextTime=date.getTime();
		setStartTime(nextTime);
		setEndTime(nextTime);
		// The setters above have set modified, so it is reset afterwards to leave a freshly
		// cleared record unmodified.
		modified=false;
	}
	//
	// clearEndTime: Wipes out end time
	//
	public final void clearEndTime() {
	    Calendar date = Calendar.getInstance();  
		Date thisTime = new Date();
		date.setTime(thisTime);   
		date.set(Calendar.MONTH,Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH,1);
		date.set(Calendar.YEAR,1970);
		thisTime=date.getTime();
		setEndTime(thisTime);
		// Unlike clearAll, this leaves the record marked modified.
		modified=true;
	}
	//
	// toBytes : serializes values to byte stream
	//
	public final int toBytes(byte []record) {
		// Layout: 8-byte start date in ms, 4-byte start time, 4-byte end time, then customer,
		// project, category, note and location, each as a one-byte length (read unsigned, so up
		// to 255) followed by that many encoded bytes.
		// The caller supplies a large enough buffer, and fromBytes must read the same order.
		// Returns the number of bytes written.
		int inx=0;
		int i = 0;
		int len = 0;
		// Save start date
		byte[] values=Bytes.toBytesLong(startDate.getTime());
		for(i=0;i<8;i++) {
			record[inx++]=values[i];
		}
		// Save start time
		values=Bytes.toBytesInt(startTime);
		for(i=0;i<4;i++) {
			record[inx++]=values[i];
		}
		// Save end time
		values=Bytes.toBytesInt(endTime);
		for(i=0;i<4;i++) {
			record[inx++]=values[i];
		}
		// Save customer name
		values=customerName.getBytes();
		len=values.length;
        // The length prefix goes in before the text so the reader knows how many bytes follow.
        record[inx++]=(byte) len;
		for(i=0;i<len;i++) {
			record[inx++]=values[i];
		}
		// Save project name
		values=projectName.getBytes();
		len=values.length;
        record[inx++]=(byte) len;
		for(i=0;i<len;i++) {
			record[inx++]=values[i];
		}
		// Save category name
		values=category.getBytes();
		len=values.length;
        record[inx++]=(byte) len;
		for(i=0;i<len;i++) {
			record[inx++]=values[i];
		}
		// Save note name
		values=note.getBytes();
		len=values.length;
        record[inx++]=(byte) len;
		for(i=0;i<len;i++) {
			record[inx++]=values[i];
		}
		// Save location name
		values=location.getBytes();
		len=values.length;
        record[inx++]=(byte) len;
		for(i=0;i<len;i++) {
			record[inx++]=values[i];
		}
		return inx;
	}
	//
	// fromBytes : deserializes byte array to values
	//
	public final int fromBytes(byte []record) {
		// Reads the layout written by toBytes, field by field, and returns the offset just past
		// the location text.
		int len = 0;
		int inx=0;
		// Retrieve start date
		startDate=new Date();
		startDate.setTime(Bytes.bytesToLongAt(record, inx));
		inx+=8;
		// Retrieve start time
		startTime=Bytes.bytesToIntAt(record, inx);
		inx+=4;
		// Retrieve end time
		endTime=Bytes.bytesToIntAt(record, inx);
		inx+=4;
		// Retrieve customer name
		len=record[inx++] & 0xFF;
        customerName=new String(record,inx,len);
		inx+=len;
		// Retrieve project name
		len=record[inx++] & 0xFF;
        projectName=new String(record,inx,len);
		inx+=len;
		// Retrieve category name
		len=record[inx++] & 0xFF;
        category=new String(record,inx,len);
		inx+=len;
		// Retrieve note name
		len=record[inx++] & 0xFF;
        note=new String(record,inx,len);
		inx+=len;
		// Retrieve location name
		len=record[inx++] & 0xFF;
        location=new String(record,inx,len);
		inx+=len;
		return inx;
	}
}
