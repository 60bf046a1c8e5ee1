package timelog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TimeLogMidlet in MicroEmulator's Headless phone, with a fresh memory record store, and
 * drives it through its own screens and commands as key presses would.
 */
public final class Phone {
    public TimeLogMidlet midlet;
    private MIDletAccess access;

    public Phone() {
        Headless.main(new String[] {"--appclassloader", "system", "timelog.TimeLogMidlet"});
        attach();
    }

    /** Ends the MIDlet and starts a new one on the same record stores. */
    public void restart() {
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() {
        midlet = (TimeLogMidlet)MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        settle();
    }

    private Display display() {
        return access.getDisplayAccess().getDisplay();
    }

    /** Runs r on the event thread and waits until r and all it queued have run. */
    public void onEventThread(Runnable r) {
        CountDownLatch ran = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        display().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            ran.countDown();
        });
        await(ran);
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        settle();
    }

    /** Waits until the event thread has run all queued so far, or the MIDlet has ended. */
    public void settle() {
        if (!running()) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(done::countDown);
        await(done);
    }

    private void await(CountDownLatch done) {
        try {
            for (int i = 0; i < 500 && running(); i++) {
                if (done.await(20, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (running()) {
            fail("event thread stuck");
        }
    }

    public Displayable current() {
        return access.getDisplayAccess().getCurrent();
    }

    /**
     * Waits until the current screen has this title, and still has it a moment later (a worker
     * thread may be setting the screen up), then returns it.
     */
    public <T extends Displayable> T waitFor(Class<T> type, String title) {
        long end = System.currentTimeMillis() + 15000;
        Displayable seen = null;
        while (System.currentTimeMillis() < end) {
            settle();
            Displayable d = current();
            if (d == seen) {
                return type.cast(d);
            }
            seen = type.isInstance(d) && title.equals(d.getTitle()) ? d : null;
            sleep(20);
        }
        Displayable d = current();
        throw new AssertionError("expected " + title + ", shown: " + (d == null ? null : d.getTitle())
                + (d instanceof Alert ? " " + ((Alert)d).getString() : ""));
    }

    /** Waits for an alert and returns its text. */
    public String alert() {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (current() instanceof Alert) {
                return ((Alert)current()).getString();
            }
            sleep(20);
        }
        throw new AssertionError("no alert, shown: " + current().getTitle());
    }

    /** Presses the command with this label on the current screen. */
    public void press(String label) {
        Displayable d = current();
        Command command = command(d, label);
        assertNotNull("no command " + label + " on " + d.getTitle(), command);
        onEventThread(() -> access.getDisplayAccess().commandAction(command, d));
    }

    public boolean hasCommand(String label) {
        return command(current(), label) != null;
    }

    /** Picks the row with this text in the current implicit list. */
    public void select(String row) {
        List list = (List)current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows(list));
    }

    public void select(int index) {
        List list = (List)current();
        onEventThread(() -> {
            list.setSelectedIndex(index, true);
            access.getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        });
    }

    public static java.util.List<String> rows(List list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /** Types into the text field or sets the date field with this label, as a user's edit. */
    public void edit(String label, Object value) {
        Form form = (Form)current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // MicroEmulator's DateField keeps its label in a field of its own.
            if (label.equals(item.getLabel()) || item instanceof DateField && label.equals(field(item, "label"))) {
                onEventThread(() -> {
                    if (item instanceof TextField) {
                        ((TextField)item).setString((String)value);
                    } else {
                        ((DateField)item).setDate((Date)value);
                    }
                    item.notifyStateChanged();
                });
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    public Form form(String title) {
        return waitFor(Form.class, title);
    }

    public List list(String title) {
        return waitFor(List.class, title);
    }

    public boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return current == midlet;
    }

    /** A private field of the MIDlet, such as its settings. */
    public Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Command command(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>)m.invoke(d)) {
                if (((Command)c).getLabel().equals(label)) {
                    return (Command)c;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
