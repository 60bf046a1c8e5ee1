/*
 * Tests SettingsStore directly: values written with save(true) are read back by a new instance
 * after open and load. Tests also check that the trial expiry decides what the MIDlet shows at
 * start and at exit. Most tests construct a Phone first, so that a MIDlet has set up the settings
 * store in its fresh memory record store. The expiry tests change the MIDlet's private settings by
 * reflection before restarting or exiting.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Settings kept in the "settings" record store, and the trial that counts from its creation.
 */
public class SettingsStoreTest {

    /**
     * A separate instance from the MIDlet's, so each call reads what was last saved rather than
     * what some instance holds in memory.
     */
    static SettingsStore reopen() {
        SettingsStore s = new SettingsStore();
        assertTrue(s.open());
        s.load();
        return s;
    }

    @Test
    public void settingsSaveAndLoadBack() {
        new Phone();
        SettingsStore s = reopen();
        String requestCode = s.getRequestCode();
        s.setSortOrder(2);
        s.setViewFormat(4);
        s.setPageSize(7);
        s.setClientLabel("Customer");
        s.setTaskLabel("Job");
        s.setFileName("out.txt");
        s.setMailServer("mail.host");
        s.setFromAddress("from@host");
        s.setToAddress("to@host");
        s.setBrowseFolder("c/logs/");
        s.setAutoEnd(false);
        s.setCachedRecordId(5);
        s.setState(12);
        s.save(true);

        SettingsStore t = reopen();
        assertEquals(2, t.getSortOrder());
        assertEquals(4, t.getViewFormat());
        assertEquals(7, t.getPageSize());
        assertEquals("Customer", t.getClientLabel());
        assertEquals("Job", t.getTaskLabel());
        assertEquals("out.txt", t.getFileName());
        assertEquals(Arrays.asList("mail.host", "from@host", "to@host", "c/logs/"),
                Arrays.asList(t.getMailServer(), t.getFromAddress(), t.getToAddress(), t.getBrowseFolder()));
        assertFalse(t.isAutoEnd());
        assertEquals(5, t.getCachedRecordId());
        assertEquals(12, t.getState());
        // Slot 91 (expiry) and slot 92 (serial) are stored XOR-chained.
        assertEquals(30, t.getDaysLeft());
        // The request code survives a save and reload unchanged.
        assertEquals(requestCode, t.getRequestCode());
        // A text is stored by its encoded bytes: here 142 characters in 162 bytes.
        String folder = "c/" + "Müller/".repeat(20);
        t.setBrowseFolder(folder);
        t.save(true);
        assertEquals(folder, reopen().getBrowseFolder());
    }

    @Test
    public void emptyLabelsFallBackAfterLoad() {
        new Phone();
        SettingsStore s = reopen();
        s.setClientLabel("");
        s.setTaskLabel("");
        s.save(true);
        SettingsStore t = reopen();
        // Empty labels are not kept: after a reload they read as the defaults.
        assertEquals("Client", t.getClientLabel());
        assertEquals("Task", t.getTaskLabel());
    }

    @Test
    public void cachedRecordIdReadsZeroWhileCacheIsOff() {
        // Needs no Phone, since the store is never opened.
        SettingsStore s = new SettingsStore();
        s.setCacheEnabled(true);
        s.setCachedRecordId(4);
        s.setCacheEnabled(true);
        assertEquals(4, s.getCachedRecordId());
        // Turning the cache off drops the id, so turning it on again still reads 0.
        s.setCacheEnabled(false);
        assertEquals(0, s.getCachedRecordId());
        s.setCacheEnabled(true);
        assertEquals(0, s.getCachedRecordId());
    }

    /** Moves the stored expiry of the running MIDlet's settings to days from now. */
    static void expireIn(Phone p, double days) {
        SettingsStore settings = (SettingsStore)p.field(p.midlet, "settings");
        p.setField(settings, "expiryTime", Long.valueOf(new Date().getTime() + (long)(days * JobsTest.DAY)));
        // Saving makes the new expiry what a restart loads.
        settings.save(true);
    }

    @Test
    public void expiredTrialShowsErrorForm() {
        Phone p = new Phone();
        expireIn(p, -1.5);
        // The expiry takes effect on a restart, which here opens the Error form.
        p.restart();
        Form error = p.form("Error");
        assertEquals("Trial expired", ((StringItem)error.get(0)).getText());
        assertTrue(p.hasCommand("Exit"));
        p.press("Register");
        p.form("Register");
    }

    @Test
    public void exitRemindsOncePerReminderDay() {
        Phone p = new Phone();
        expireIn(p, 20.5);
        // With 20.5 days left the reminder shows 20 days, and OK ends the MIDlet.
        p.press("Exit");
        Form reminder = p.form("Expiring");
        assertEquals("Expiring20days\n", ((StringItem)reminder.get(0)).getText());
        p.press("OK");
        assertFalse(p.running());

        p.restart();
        // The second exit on the same day ends at once, with no reminder.
        p.list("Timelog");
        p.press("Exit");
        assertFalse(p.running());
    }
}
