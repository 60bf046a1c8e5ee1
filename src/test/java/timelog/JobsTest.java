/*
 * Runs each main-menu job once through the MIDlet's own screens, driven by a Phone that lists,
 * selects, edits and presses by label. The static helpers are shared with EditorTest. newRecord
 * goes through the New form and expects to start and end on the main list, while put writes
 * straight into the MIDlet's RecordStoreHelper. record and numRecords read that same store back,
 * so what the screens did can be checked. Record ids start at 1 in a fresh store, so the tests
 * address records by their order of creation.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * One test a job of the main menu, each through the MIDlet's own screens.
 */
public class JobsTest {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;

    /** Midnight of day d of January 2026, UTC. */
    static Date day(int d) {
        return new Date(1767225600000L + (d - 1) * DAY);
    }

    /** A time of day, in minutes, as the editor keeps it. */
    static Date time(int minutes) {
        // Minutes become milliseconds from time 0, so 540 gives 9:00, which list rows show as 9:0.
        return new Date(minutes * 60000L);
    }

    /** Makes a record through New and Save/Done. */
    static void newRecord(Phone p, String client, String task, Date date, int start, int end) {
        // Starts on the main list and, once Save/Done is pressed, checks that the main list is
        // shown again.
        p.list("Timelog");
        p.select("New");
        p.form("Timelog");
        p.edit("Client", client);
        p.edit("Task", task);
        p.edit("Date", date);
        p.edit("Start", time(start));
        p.edit("End", time(end));
        p.press("Save/Done");
        p.list("Timelog");
    }

    /** Puts a record straight into the MIDlet's store. */
    static int put(Phone p, String client, String task, Date date, int start, int end) {
        // A new TimeRecord has sequence 0, so saveRecord adds it and returns the new record id.
        TimeRecord r = new TimeRecord();
        r.setCustomerName(client);
        r.setProjectName(task);
        r.setStartDate(date);
        r.setStartTime(time(start));
        r.setEndTime(time(end));
        return store(p).saveRecord(r);
    }

    static RecordStoreHelper store(Phone p) {
        // Reads the MIDlet's dataStore field through the Phone, so tests share the MIDlet's open
        // store.
        return (RecordStoreHelper)p.field(p.midlet, "dataStore");
    }

    static TimeRecord record(Phone p, int id) {
        TimeRecord r = new TimeRecord();
        // loadRecord returns 0 only when the id was read, so a missing record fails the test here.
        assertEquals(0, store(p).loadRecord(id, r));
        return r;
    }

    @Test
    public void startShowsMainMenu() {
        Phone p = new Phone();
        assertEquals(Arrays.asList("Last record", "New", "View", "Summary", "Send/Save", "Settings", "Purge",
                "About", "Register"), Phone.rows(p.list("Timelog")));
    }

    @Test
    public void newSavesRecord() {
        Phone p = new Phone();
        newRecord(p, "Acme", "Design", day(5), 540, 600);
        TimeRecord r = record(p, 1);
        assertEquals("Acme", r.getCustomerName());
        assertEquals("Design", r.getProjectName());
        assertEquals(day(5), r.getStartDate());
        // The record runs from 540 to 600 minutes, and getDuration reports those 60 minutes as
        // 3600 seconds.
        assertEquals(3600, r.getDuration());
    }

    @Test
    public void lastRecordOpensLatest() {
        Phone p = new Phone();
        newRecord(p, "Acme", "Design", day(5), 540, 600);
        newRecord(p, "Bolt", "Build", day(6), 540, 600);
        // Bolt is on day 6, later than Acme on day 5, so Last record opens Bolt.
        p.select("Last record");
        Form form = p.form("Timelog");
        assertEquals("Bolt", ((TextField)form.get(0)).getString());
    }

    @Test
    public void viewListsEditsAndDeletes() {
        Phone p = new Phone();
        newRecord(p, "Acme", "Design", day(5), 540, 600);
        newRecord(p, "Bolt", "Build", day(6), 540, 600);
        p.select("View");
        // Sort order "None" lists the records in the order the store gives.
        assertEquals(new HashSet<>(Arrays.asList("1/5 9:0 Design", "1/6 9:0 Build")), new HashSet<>(Phone.rows(p.list("Timelog"))));
        // Rows read month/day hour:minute task; this is record 2, which is then edited and
        // deleted.
        p.select("1/6 9:0 Build");
        p.form("Timelog");
        p.edit("Task", "Test");
        p.press("Save/Done");
        assertTrue(Phone.rows(p.list("Timelog")).contains("1/6 9:0 Test"));
        p.press("Delete");
        p.form("Confirm delete");
        p.press("Yes");
        assertEquals(Arrays.asList("1/5 9:0 Design"), Phone.rows(p.list("Timelog")));
        assertEquals(1, numRecords(p));
        p.press("Delete");
        p.form("Confirm delete");
        p.press("Yes");
        // With no row left, Edit and Delete have nothing to act on.
        assertEquals(0, p.list("Timelog").size());
        p.press("Edit");
        p.press("Delete");
        assertEquals(0, p.list("Timelog").size());
        assertEquals(0, numRecords(p));
    }

    static int numRecords(Phone p) {
        try {
            return store(p).getStore().getNumRecords();
        } catch (Exception e) {
            // Store errors are wrapped in an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void summaryTotalsByClientAndOpensRecords() {
        Phone p = new Phone();
        newRecord(p, "Acme", "Design", day(5), 540, 600);
        // Acme has 60 + 60 = 120 minutes and Bolt has 720 - 540 = 180 minutes, so of the
        // 300-minute total Acme gets 40 % and Bolt 60 %.
        newRecord(p, "Bolt", "Build", day(6), 540, 720);
        newRecord(p, "Acme", "Test", day(7), 600, 660);
        p.select("Summary");
        p.list("Summary");
        p.select("By Client");
        java.util.List<String> rows = Phone.rows(p.list("Summary"));
        assertTrue(rows.toString(), rows.contains("Acme           40 %"));
        assertTrue(rows.toString(), rows.contains("Bolt           60 %"));
        // Selecting the Acme row lists only Acme's records, in a set because the order is not
        // checked.
        p.select(rows.indexOf("Acme           40 %"));
        assertEquals(new HashSet<>(Arrays.asList("1/5 9:0 Design", "1/7 10:0 Test")), new HashSet<>(Phone.rows(p.list("Timelog"))));
    }

    @Test
    public void settingsSurviveRestart() {
        Phone p = new Phone();
        p.select("Settings");
        p.form("Settings");
        p.edit("view page size", "3");
        p.edit("Client Label", "Customer");
        p.press("Set Sort Order");
        p.list("Sort Order");
        p.select("Date/Start Desc");
        p.form("Settings");
        p.press("Save");
        p.press("Back");
        // After the restart, the Settings form is read back: item 1 shows the sort order, item 3
        // the page size and item 4 the client label.
        p.restart();
        p.list("Timelog");
        p.select("Settings");
        Form form = p.form("Settings");
        assertEquals("Date/Start Desc", ((StringItem)form.get(1)).getText());
        assertEquals("3", ((TextField)form.get(3)).getString());
        assertEquals("Customer", ((TextField)form.get(4)).getString());
    }

    @Test
    public void purgeRemovesRecordsBeforeDate() {
        Phone p = new Phone();
        newRecord(p, "Acme", "Design", day(5), 540, 600);
        newRecord(p, "Bolt", "Build", day(6), 540, 600);
        p.select("Purge");
        p.form("Purge");
        // PurgeScreen deletes only records whose start date is strictly before the cut date, so
        // with a cut at day 6 the day 5 record goes and the day 6 record stays.
        p.edit("Purge records before", day(6));
        p.press("Purge");
        p.form("Confirm purge");
        p.press("Yes");
        assertEquals("1 records deleted", p.alert());
        assertEquals(1, numRecords(p));
        // The remaining record keeps its id 2, because deleting does not renumber.
        assertEquals("Bolt", record(p, 2).getCustomerName());
    }

    @Test
    public void aboutShowsDaysLeft() {
        Phone p = new Phone();
        p.select("About");
        Alert about = p.waitFor(Alert.class, "About TimeLog");
        // On a fresh start the About alert begins with a 30-day expiry notice followed by the
        // product line.
        assertTrue(about.getString(), about.getString().startsWith("Expiring 30days\nJ2me TimeLog v2.0.3"));
    }

    @Test
    public void registerShowsRequestCodeAndRefusesInvalidKey() {
        Phone p = new Phone();
        p.select("Register");
        Form form = p.form("Register");
        // The request code shows as eight uppercase hexadecimal digits.
        assertTrue(((StringItem)form.get(0)).getText().matches("[0-9A-F]{8}"));
        // Two keys that differ in one checked bit: one of them at least is invalid.
        int refused = 0;
        for (String key : new String[] {"0000F000", "0000F001"}) {
            p.edit("Key", key);
            p.press("OK");
            // A refused key brings up the Invalid key alert; OK dismisses it and the Register form
            // must be shown again before the next try.
            if ("Invalid key".equals(p.alert())) {
                refused++;
                p.press("OK");
                p.form("Register");
            }
        }
        assertTrue(refused > 0);
    }

    @Test
    public void exitEndsMidlet() {
        Phone p = new Phone();
        p.list("Timelog");
        assertTrue(p.running());
        // Exit on the main list stops the MIDlet, which running then reports as false.
        p.press("Exit");
        assertFalse(p.running());
    }
}
