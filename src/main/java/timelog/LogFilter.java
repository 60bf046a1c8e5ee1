package timelog;

import java.util.Date;

import javax.microedition.rms.RecordFilter;

/**
 * Passes the records of one client (mode 1) or task (mode 2) and, when both dates are set, whose
 * start date lies between them, ends included, as SummaryScreen counts them.
 */
public final class LogFilter implements RecordFilter {
    /** 1-client, 2-task */
    private int mode;
    /** client or task name */
    private String name;
    /** start of date range */
    private Date start;
    /** end of date range */
    private Date end;
    /** record being tested */
    private TimeRecord record;

    public LogFilter(int mode, String name, Date start, Date end) {
        this.mode = mode;
        this.name = name;
        this.start = start;
        this.end = end;
        record = new TimeRecord();
    }

    public final boolean matches(byte[] candidate) {
        record.fromBytes(candidate);
        String value = mode == 1 ? record.getCustomerName() : record.getProjectName();
        if (!value.equals(name)) {
            return false;
        }
        if (start != null && end != null) {
            long time = record.getStartDate().getTime();
            return start.getTime() <= time && end.getTime() >= time;
        }
        return true;
    }
}
