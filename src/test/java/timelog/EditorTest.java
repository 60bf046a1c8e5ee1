/*
 * Drives the MIDlet through the Phone harness to check the record editor, with JobsTest helpers
 * making records either through the New form or straight into the store. The first test builds
 * three stored records and follows the cached latest-record id through reads, a new save and a
 * date edit. The other tests check AutoEnd durations, the save question on Back, the client and
 * task pickers, and EndNow against the wall clock.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static timelog.JobsTest.day;
import static timelog.JobsTest.newRecord;
import static timelog.JobsTest.numRecords;
import static timelog.JobsTest.put;
import static timelog.JobsTest.record;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The record editor's rules: the latest-record search and its cache, AutoEnd, the save question,
 * the name pickers and EndNow.
 */
public class EditorTest {

    /**
     * Opens Last record from the main list, reads the first form item, the Client text field, and
     * presses Back so the caller is on the main list again.
     */
    static String lastRecordClient(Phone p) {
        p.list("Timelog");
        p.select("Last record");
        Form form = p.form("Timelog");
        String client = ((TextField)form.get(0)).getString();
        p.press("Back");
        return client;
    }

    @Test
    public void latestRecordSearchAndCache() {
        Phone p = new Phone();
        SettingsStore settings = (SettingsStore)p.field(p.midlet, "settings");
        p.select("Last record");
        // With nothing stored, Last record shows an alert instead of a form, and OK dismisses it.
        assertEquals("Database is empty", p.alert());
        p.press("OK");
        put(p, "Acme", "a", day(6), 540, 600);
        put(p, "Late", "b", day(6), 600, 660);
        put(p, "Bolt", "c", day(5), 700, 760);
        // No cached id: the greatest date wins, then the greater start.
        assertEquals("Late", lastRecordClient(p));
        // Acme and Late share day 6, but Late starts at 600 against Acme's 540, so record 2 is
        // found and its id is cached.
        assertEquals(2, settings.getCachedRecordId());
        // The cached id is taken as it is.
        settings.setCachedRecordId(3);
        assertEquals("Bolt", lastRecordClient(p));
        // A new record with its date untouched becomes the cached latest.
        p.select("New");
        // The form is opened without editing Date, so the new record keeps the editor's default
        // date; being the fourth record it gets id 4.
        p.form("Timelog");
        p.edit("Client", "Next");
        p.press("Save/Done");
        assertEquals(4, settings.getCachedRecordId());
        // Editing a date drops the cache.
        p.select("View");
        p.list("Timelog");
        p.select(0);
        p.form("Timelog");
        p.edit("Date", day(1));
        p.press("Save/Done");
        assertEquals(0, settings.getCachedRecordId());
    }

    @Test
    public void autoEndEndsPreviousRecordAtNewStart() {
        Phone p = new Phone();
        // The first record has start equal to end, so it has no duration, and the second record's
        // start at 630 ends it: 630 - 540 = 90 minutes, checked as 5400 seconds.
        newRecord(p, "Acme", "a", day(6), 540, 540);
        newRecord(p, "Bolt", "b", day(6), 630, 700);
        assertEquals(90 * 60, record(p, 1).getDuration());
        // A record that already has a duration keeps it.
        newRecord(p, "Cold", "c", day(6), 800, 900);
        // Record 2 keeps 700 - 630 = 70 minutes, checked as 4200 seconds, although record 3 starts
        // later.
        assertEquals(70 * 60, record(p, 2).getDuration());
    }

    @Test
    public void backAsksToSaveChangedRecord() {
        Phone p = new Phone();
        p.select("New");
        p.form("Timelog");
        // Pressing Back on an untouched new record returns straight to the main list, with no save
        // question.
        p.press("Back");
        p.list("Timelog");
        p.select("New");
        p.form("Timelog");
        p.edit("Client", "Acme");
        p.press("Back");
        p.form("Save record");
        p.press("No");
        p.list("Timelog");
        assertEquals(0, numRecords(p));
        p.select("New");
        p.form("Timelog");
        p.edit("Client", "Acme");
        p.press("Back");
        p.form("Save record");
        p.press("Yes");
        p.list("Timelog");
        assertEquals("Acme", record(p, 1).getCustomerName());
    }

    @Test
    public void pickersOfferNamesInUse() {
        Phone p = new Phone();
        p.select("New");
        p.form("Timelog");
        // An empty store gives an empty list, where Select picks nothing.
        p.press("Clients");
        // The pickers are read from stored records, and the store is still empty at this point.
        assertEquals(0, p.list("Timelog").size());
        p.press("Select");
        p.press("Back");
        p.form("Timelog");
        put(p, "Acme", "Design", day(6), 540, 600);
        put(p, "Bolt", "Design", day(6), 600, 660);
        p.press("Tasks");
        // Two records share the task Design, yet it is listed only once.
        assertEquals(java.util.Arrays.asList("Design"), Phone.rows(p.list("Timelog")));
        p.press("Back");
        p.form("Timelog");
        p.press("Clients");
        p.list("Timelog");
        p.select("Bolt");
        Form form = p.form("Timelog");
        // Picking Bolt from the Clients list writes it into the Client field, the form's first
        // item.
        assertEquals("Bolt", ((TextField)form.get(0)).getString());
    }

    @Test
    public void endNowSetsEndToNow() {
        Phone p = new Phone();
        p.select("New");
        p.form("Timelog");
        // The End field is set to time 0 first, so a value near the current time can only come
        // from EndNow.
        p.edit("End", new Date(0));
        // The End field keeps a time of day, so the wall clock is taken modulo one day before and
        // after the press.
        long before = System.currentTimeMillis() % JobsTest.DAY;
        p.press("EndNow");
        Form form = p.form("Timelog");
        long end = ((DateField)form.get(4)).getDate().getTime();
        long after = System.currentTimeMillis() % JobsTest.DAY;
        // One second of slack is allowed below before; if midnight passes between the two
        // readings, after is below before and the window wraps, so either bound suffices.
        assertTrue(end + " not in " + before + ".." + after,
                before <= after ? end >= before - 1000 && end <= after : end >= before - 1000 || end <= after);
    }
}
