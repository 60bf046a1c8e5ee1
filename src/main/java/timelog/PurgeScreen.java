package timelog;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Removes the records whose start date is before a chosen date, after a confirmation.
 */
public final class PurgeScreen extends Screen implements CommandListener, DialogListener {
    /* Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command purgeCommand = new Command("Purge", Command.SCREEN, 1);
    /** storage of records */
    private RecordStoreHelper store;
    /** settings */
    private SettingsStore settings;
    /** date form */
    private Form form;
    /** records before this date go */
    private Date cutDate;
    /** dialog asking whether to purge */
    private ConfirmForm confirmDialog;
    /** user's response on purge dialog */
    private int answer;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this screen
     */
    public PurgeScreen(Display display, Displayable parent, RecordStoreHelper store, SettingsStore settings) {
        super(display, parent);
        this.store = store;
        this.settings = settings;
    }

    /**
     * Shows screen, the date set to today.
     */
    public final int show() {
        super.show();
        TimeRecord today = new TimeRecord();
        today.clearAll();
        form = new Form("Purge");
        DateField df = new DateField("Purge records before", DateField.DATE);
        df.setDate(today.getStartDate());
        form.append(df);
        form.addCommand(backCommand);
        form.addCommand(purgeCommand);
        form.setCommandListener(this);
        super.display.setCurrent(form);
        return 0;
    }

    /**
     * Callback for back and purge command.
     * @param command user selected command
     * @param display displayable
     */
    public final void commandAction(Command command, Displayable display) {
        if (display == confirmDialog) {
            answer = 0;
            confirmDialog.commandAction(command, display);
            confirmDialog = null;
            if (answer == 1) {
                purgeRecords();
            }
            return;
        }
        if (command == backCommand) {
            goBack();
        } else if (command == purgeCommand) {
            cutDate = ((DateField)form.get(0)).getDate();
            if (cutDate != null) {
                confirmDialog = new ConfirmForm(super.display, form, this, "Confirm purge", "Delete records before the date?", 2, false);
                confirmDialog.setCommandListener(this);
            }
        }
    }

    /**
     * Callback for confirm dialog.
     * @param choice user selection
     * @param dialog confirm dialog
     * @return result code
     */
    public final int onDialogResult(int choice, ConfirmForm dialog) {
        answer = choice;
        return 1;
    }

    /**
     * Deletes the records before the date, tells how many went and leaves the screen.
     */
    private void purgeRecords() {
        Vector ids = new Vector();
        RecordCursor cursor = store.newCursor();
        cursor.openEnumeration(0);
        while (cursor.hasMore()) {
            TimeRecord record = cursor.nextRecord();
            if (record.getStartDate().getTime() < cutDate.getTime()) {
                ids.addElement(new Integer(record.getSequence()));
            }
        }
        cursor.closeEnumeration();
        for (int i = 0; i < ids.size(); i++) {
            store.deleteRecord(((Integer)ids.elementAt(i)).intValue());
        }
        // The latest record may be gone, so the cached id is dropped.
        settings.setCachedRecordId(0);
        settings.save(true);
        Alert alert = new Alert("Purge", ids.size() + " records deleted", null, null);
        alert.setTimeout(Alert.FOREVER);
        goBack();
        super.display.setCurrent(alert);
    }
}
