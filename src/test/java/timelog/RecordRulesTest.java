/*
 * Tests record encoding and filtering directly, and the record list, summary and purge screens
 * through a running MIDlet. The direct tests build TimeRecord byte images and pass them to
 * fromBytes and LogFilter.matches. The screen tests add records with JobsTest.put, change fields
 * on the live SettingsStore object, and read the rows each list shows.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static timelog.JobsTest.day;
import static timelog.JobsTest.put;
import static timelog.JobsTest.time;

import java.util.Arrays;

import org.junit.Test;

/**
 * What the record list, summary and purge rest on: a record's bytes, the list's order and pages,
 * and LogFilter.
 */
public class RecordRulesTest {

    /**
     * Encodes a record with only client, task and start date set into a 1024-byte buffer, the
     * record's other fields left unset.
     */
    static byte[] bytes(String client, String task, int day) {
        TimeRecord r = new TimeRecord();
        r.setCustomerName(client);
        r.setProjectName(task);
        r.setStartDate(day(day));
        byte[] data = new byte[1024];
        r.toBytes(data);
        return data;
    }

    @Test
    public void recordBytesRoundTrip() {
        TimeRecord r = new TimeRecord();
        r.setStartDate(day(3));
        r.setStartTime(time(545));
        r.setEndTime(time(1290));
        r.setCustomerName("Acme");
        r.setProjectName("Design");
        r.setCategory("one");
        r.setNote("two");
        r.setLocation("three");
        byte[] data = new byte[1024];
        int length = r.toBytes(data);
        TimeRecord q = new TimeRecord();
        assertEquals(length, q.fromBytes(data));
        assertEquals(day(3), q.getStartDate());
        assertEquals(time(545), q.getStartTime());
        assertEquals(time(1290), q.getEndTime());
        assertEquals(Arrays.asList("Acme", "Design", "one", "two", "three"),
                Arrays.asList(q.getCustomerName(), q.getProjectName(), q.getCategory(), q.getNote(), q.getLocation()));
        // Lengths count encoded bytes, up to 255: two-byte letters, and a note of 200 bytes.
        r.setCustomerName("Zoë Café");
        r.setNote("ä".repeat(100));
        // Zoë Café is 8 characters but 10 bytes, since ë and é each take two.
        length = r.toBytes(data);
        assertEquals(length, q.fromBytes(data));
        assertEquals(Arrays.asList("Zoë Café", r.getNote(), "three"), Arrays.asList(q.getCustomerName(), q.getNote(), q.getLocation()));
    }

    @Test
    public void logFilterMatchesNameAndDateRange() {
        assertTrue(new LogFilter(1, "Acme", null, null).matches(bytes("Acme", "Design", 5)));
        // Mode 1 compares the client only, so a task named Acme does not match; mode 2 compares
        // the task.
        assertFalse(new LogFilter(1, "Acme", null, null).matches(bytes("Bolt", "Acme", 5)));
        assertTrue(new LogFilter(2, "Acme", null, null).matches(bytes("Bolt", "Acme", 5)));
        // Both ends of the range count: days 5 and 7 match, 4 and 8 do not.
        LogFilter range = new LogFilter(1, "Acme", day(5), day(7));
        assertTrue(range.matches(bytes("Acme", "x", 5)));
        assertTrue(range.matches(bytes("Acme", "x", 7)));
        assertFalse(range.matches(bytes("Acme", "x", 4)));
        assertFalse(range.matches(bytes("Acme", "x", 8)));
        // One date alone sets no range.
        assertTrue(new LogFilter(1, "Acme", day(5), null).matches(bytes("Acme", "x", 1)));
    }

    @Test
    public void viewSortsPagesAndFormats() {
        Phone p = new Phone();
        // Start and end are minutes of the day, as the rows show: 540 lists as 9:0 and 600 as
        // 10:0.
        put(p, "Acme", "b", day(6), 600, 660);
        put(p, "Acme", "c", day(7), 540, 600);
        put(p, "Acme", "a", day(6), 540, 600);
        SettingsStore settings = (SettingsStore)p.field(p.midlet, "settings");
        settings.setPageSize(2);
        settings.setSortOrder(2);
        p.select("View");
        // Sort order 2 lists by date then start time ascending, and a page size of 2 ends the
        // first page with a More row.
        assertEquals(Arrays.asList("1/6 9:0 a", "1/6 10:0 b", "More"), Phone.rows(p.list("Timelog")));
        p.select("More");
        // The second page leads with Prev, so its one record sits at index 1, which select(1)
        // below opens.
        assertEquals(Arrays.asList("Prev", "1/7 9:0 c"), Phone.rows(p.list("Timelog")));
        p.select(1);
        p.form("Timelog");
        p.press("Back");
        p.select("Prev");
        assertEquals(Arrays.asList("1/6 9:0 a", "1/6 10:0 b", "More"), Phone.rows(p.list("Timelog")));
        p.press("Back");
        // Sort order 1 reverses the order, and page size 0 shows all three records with no paging
        // row.
        settings.setSortOrder(1);
        settings.setPageSize(0);
        p.select("View");
        assertEquals(Arrays.asList("1/7 9:0 c", "1/6 10:0 b", "1/6 9:0 a"), Phone.rows(p.list("Timelog")));
        p.press("Back");
        // View format 4 puts the day before the month and shows the client in place of the task.
        settings.setViewFormat(4);
        p.select("View");
        assertEquals("7/1 9:0 Acme", Phone.rows(p.list("Timelog")).get(0));
    }

    @Test
    public void summaryCountsOnlyDatesInFilterInHours() {
        Phone p = new Phone();
        put(p, "Acme", "a", day(4), 540, 600);
        put(p, "Acme", "b", day(5), 540, 630);
        put(p, "Bolt", "c", day(9), 540, 600);
        p.select("Summary");
        p.list("Summary");
        p.select("Filter Dates");
        p.form("Filter");
        p.edit("Start", day(5));
        p.edit("End", day(8));
        p.press("Back");
        p.select("By Client");
        p.list("Summary");
        p.press("Hours");
        // Only Acme's day-5 record lies in days 5 to 8, and its 540 to 630 minutes show as 0 days
        // 1 hour 30 minutes; selecting the row lists just that record.
        assertEquals(Arrays.asList("Acme           0d1:30"), Phone.rows(p.list("Summary")));
        p.select(0);
        assertEquals(Arrays.asList("1/5 9:0 b"), Phone.rows(p.list("Timelog")));
    }

    @Test
    public void purgeAnsweredNoKeepsRecords() {
        Phone p = new Phone();
        put(p, "Acme", "a", day(4), 540, 600);
        p.select("Purge");
        p.form("Purge");
        p.edit("Purge records before", day(6));
        p.press("Purge");
        p.form("Confirm purge");
        p.press("No");
        p.form("Purge");
        assertEquals(1, JobsTest.numRecords(p));
    }
}
