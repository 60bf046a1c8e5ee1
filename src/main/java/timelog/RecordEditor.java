package timelog;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form-based editor for one TimeRecord. It handles its own commands, field edits and the answer
 * from the save-confirmation dialog. Mode 1 creates a record, mode 2 edits one by ID, and mode 3
 * opens the latest record.
 */
public final class RecordEditor extends Screen implements CommandListener, ItemStateListener, DialogListener {
    /** editor display */
    private Form form;
    /** access to records */
    private RecordStoreHelper store;
    /** access to settings */
    private SettingsStore settings;
    /** accessing records */
    private RecordCursor cursor;
    /** current record */
    private TimeRecord record;
    /** callback to update list when record is saved */
    private RecordListScreen callback;
    /** dialog asking whether to save record */
    private ConfirmForm confirmDialog;
    /** user's response on save dialog */
    private int saveChoice;
    /** Editor mode: 1-new, 2-edit, 3-start */
    private int mode;
    /** whether the latest record gets ended when a new record is saved */
    private boolean autoEnd;
    /** ID of latest record when creating a new record */
    private int lastId;
    /** flag set whenever date or start time is changed, used to reset the cached record id */
    private boolean startChanged;
    /** text used for client label */
    private String clientLabel;
    /** text used for task label */
    private String taskLabel;

    /* Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command saveCommand = new Command("Save/Done", Command.SCREEN, 1);
    private Command clientsCommand;
    private Command tasksCommand;
    private static final Command endCommand = new Command("EndNow", Command.SCREEN, 4);

    /**
     * Constructor. Used for creating new/start records.
     * @param display display
     * @param parent parent for this screen
     * @param store store for records
     */
    public RecordEditor(Display display, Displayable parent, RecordStoreHelper store, SettingsStore settings) {
        super(display, parent);
        this.store = store;
        this.record = new TimeRecord();
        clientLabel = settings.getClientLabel();
        taskLabel = settings.getTaskLabel();
        // Only this constructor reads the auto-end setting. Editors built with the list-callback
        // constructor keep autoEnd false, so they never end the previous record.
        autoEnd = settings.isAutoEnd();
        lastId = 0;
        startChanged = false;
        this.settings = settings;
        // The command label is the settings label plus "s", so "Client" gives "Clients".
        clientsCommand = new Command(clientLabel.concat("s"), Command.SCREEN, 2);
        tasksCommand = new Command(taskLabel.concat("s"), Command.SCREEN, 3);
    }

    /**
     * Constructor. Used for editing records.
     * @param display display
     * @param parent parent for this screen
     * @param store store for records
     */
    public RecordEditor(Display display, Displayable parent, RecordStoreHelper store, SettingsStore settings, RecordListScreen callback) {
        super(display, parent);
        this.store = store;
        this.record = new TimeRecord();
        this.callback = callback;
        clientLabel = settings.getClientLabel();
        taskLabel = settings.getTaskLabel();
        lastId = 0;
        startChanged = false;
        this.settings = settings;
        clientsCommand = new Command(clientLabel.concat("s"), Command.SCREEN, 2);
        tasksCommand = new Command(taskLabel.concat("s"), Command.SCREEN, 3);
    }

    /**
     * Shows screen.
     * @param operation operation type: 1-create, 2-edit, 3-start
     * @param arg argument for operation
     */
    public final int runAction(int operation, int arg) {
        super.show();
        mode = operation;
        if (operation == 1) {
            if (autoEnd) {
                // This must run before the record is replaced. findLatestRecordId can point record
                // at the cursor's shared object during a store scan, so a fresh TimeRecord is
                // needed before clearAll.
                lastId = findLatestRecordId();
                record = new TimeRecord();
            }
            record.clearAll();
            buildForm();
        } else if (operation == 2) {
            store.loadRecord(arg, record);
            buildForm();
        } else if (operation == 3) {
            // 0 means no cached ID and no record found by the scan. The method then shows an alert
            // and returns 1 without building the form.
            int latestId = findLatestRecordId();
            if (latestId == 0) {
                Alert a = new Alert("Info");
                a.setString("Database is empty");
                super.display.setCurrent(a);
                return 1;
            }
            // Loads into whatever object record now refers to, which may be the cursor's record
            // after a scan.
            store.loadRecord(latestId, record);
            buildForm();
        }
        super.display.setCurrent(form);
        return 0;
    }

    /**
     * Releases resources.
     */
    public final int goBack() {
        // Detach the listeners before dropping the form so the released form no longer calls back
        // into this editor.
        form.setCommandListener(null);
        form.setItemStateListener(null);
        form = null;
        if (cursor != null) {
            cursor.closeEnumeration();
        }
        cursor = null;
        super.goBack();
        return 0;
    }

    /**
     * Callback for back and select command.
     * @param command user selected command
     * @param display displayable
     */
    public final void commandAction(Command command, Displayable display) {
        /* handle confirm dialog */
        if (confirmDialog != null && ((ConfirmForm)display).getTitle().equals("Save record")) {
            confirmDialog.commandAction(command, display);
            if (saveChoice == 1) {
                saveRecord();
            }
            confirmDialog = null;
            saveChoice = 0;
            goBack();
            return;
        }
        /* handle commands */
        if (command == saveCommand) {
            saveRecord();
            goBack();
        } else if (command == backCommand) {
            // An unmodified record leaves without asking.
            if (record.isModified()) {
                confirmDialog = new ConfirmForm(super.display, form, this, "Save record", "Record is modified. Save (y/n)?", 2, false);
                saveChoice = 0;
                confirmDialog.setCommandListener(this);
                super.display.setCurrent(confirmDialog);
            } else {
                goBack();
            }
        } else if (command == clientsCommand) {
            // The picker reports back through applyPicked. Mode 1 is client, mode 2 is task.
            GroupPicker gp = new GroupPicker(super.display, form, store, this);
            gp.show(1);
        } else if (command == tasksCommand) {
            GroupPicker gp = new GroupPicker(super.display, form, store, this);
            gp.show(2);
        } else if (command == endCommand) {
            // Pull pending edits into the record first so they survive. Then every field is
            // refreshed from the record so the End field shows the new end time.
            readFields();
            record.clearEndTime();
            for (int i = 0; i < form.size(); i++) {
                Item item;
                String itemLabel;
                item = form.get(i);
                itemLabel = item.getLabel();
                if (itemLabel.equals("RecordID")) {
                    StringItem si = (StringItem)item;
                    si.setText(Integer.toString(record.getSequence()));
                } else if (itemLabel.equals("Client")) {
                    TextField tf = (TextField)item;
                    tf.setString(record.getCustomerName());
                } else if (itemLabel.equals("Task")) {
                    TextField tf = (TextField)item;
                    tf.setString(record.getProjectName());
                } else if (itemLabel.equals("Text1")) {
                    TextField tf = (TextField)item;
                    tf.setString(record.getCategory());
                } else if (itemLabel.equals("2")) {
                    TextField tf = (TextField)item;
                    tf.setString(record.getNote());
                } else if (itemLabel.equals("3")) {
                    TextField tf = (TextField)item;
                    tf.setString(record.getLocation());
                } else if (itemLabel.equals("Date")) {
                    DateField df = (DateField)item;
                    df.setDate(record.getStartDate());
                } else if (itemLabel.equals("Start")) {
                    DateField df = (DateField)item;
                    df.setDate(record.getStartTime());
                } else if (itemLabel.equals("End")) {
                    DateField df = (DateField)item;
                    df.setDate(record.getEndTime());
                }
            }
        }
    }

    /**
     * Callback for confirm dialog.
     * @param choice user selection
     * @param form confirm dialog
     * @return result code
     */
    public final int onDialogResult(int choice, ConfirmForm form) {
        // Only the save dialog's answer is kept. Choice 1 triggers a save in commandAction.
        if (form.getTitle().equals("Save record")) {
            saveChoice = choice;
        }
        return 1;
    }

    /**
     * Callback which handles state change in form.
     * @param item changing item
     */
    public final void itemStateChanged(Item item) {
        String label = item.getLabel();
        // Any edit makes Back ask about saving. A Date or Start change sets startChanged so that
        // saveRecord drops the cached latest-record ID.
        record.markModified();
        if (label.equals("Date") || label.equals("Start")) {
            startChanged = true;
        }
    }

    /**
    * Saves record into store.
    * @return result code
    */
    private int saveRecord() {
        int id;
        // The form is the source of truth at save time, so the fields are copied into the record
        // first.
        readFields();
        id = store.saveRecord(record);
        // Changing a start date or time may change which record is latest, so the cached ID is
        // reset to 0. This forces the next lookup to scan the store.
        if (startChanged) {
            settings.setCachedRecordId(0);
            settings.save(true);
        }
        // A positive ID means the store accepted the record.
        if (id > 0) {
            record.clearModified();
            /* if new record was successfully saved, set last record ID */
            if (mode == 1) {
                // A new record whose date and start were not edited becomes the cached latest ID.
                if (!startChanged) {
                    settings.setCachedRecordId(id);
                    settings.save(true);
                }
                // Auto-end: the record that was latest when the editor opened gets the new
                // record's start as its end time. This happens only if it loads (0 return) and its
                // duration is still 0.
                if (autoEnd && lastId != 0) {
                    // Taken before record is replaced by the previous record. From here on the
                    // editor's record is no longer the one just saved.
                    Date lastEnd = record.getStartTime();
                    record = new TimeRecord();
                    if (store.loadRecord(lastId, record) == 0) {
                        if (record.getDuration() == 0) {
                            record.setEndTime(lastEnd);
                            store.saveRecord(record);
                        }
                    }
                }
            }
        }
        /* update list screen */
        if (mode == 2) {
            if (callback != null) {
                callback.updateSelected();
            }
        }
        /* returns result */
        return 0;
    }

    /**
     * Generates form items.
     */
    private void buildForm() {
        TextField tf;
        DateField df;
        // readFields, EndNow and applyPicked find items by label. All labels, including the client
        // and task labels from settings, must therefore stay distinct and match those lookups.
        // MicroEmulator's DateField drops the label given to its constructor; setLabel sets it.
        form = new Form("Timelog");
        /** client/task */
        tf = new TextField(clientLabel, "", 30, TextField.ANY);
        tf.setString(record.getCustomerName());
        form.append(tf);
        tf = new TextField(taskLabel, "", 30, TextField.ANY);
        tf.setString(record.getProjectName());
        form.append(tf);
        /** user input */
        df = new DateField("Date", DateField.DATE);
        df.setLabel("Date");
        df.setDate(record.getStartDate());
        form.append(df);
        df = new DateField("Start", DateField.TIME);
        df.setLabel("Start");
        df.setDate(record.getStartTime());
        form.append(df);
        df = new DateField("End", DateField.TIME);
        df.setLabel("End");
        df.setDate(record.getEndTime());
        form.append(df);
        // "Text1", "2" and "3" are the keys readFields and EndNow use for category, note and
        // location.
        tf = new TextField("Text1", record.getCategory(), 30, TextField.ANY);
        form.append(tf);
        tf = new TextField("2", record.getNote(), 30, TextField.ANY);
        form.append(tf);
        tf = new TextField("3", record.getLocation(), 30, TextField.ANY);
        form.append(tf);
        form.addCommand(backCommand);
        form.addCommand(saveCommand);
        form.addCommand(clientsCommand);
        form.addCommand(tasksCommand);
        form.addCommand(endCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
    }

    /**
     * Reads field data from form.
     */
    private void readFields() {
        // Setters are called only for values that differ from the record's current ones.
        for (int i = 0; i < form.size(); i++) {
            Item item;
            String itemLabel;

            item = form.get(i);
            itemLabel = item.getLabel();
            /* read client name */
            if (itemLabel.equals(clientLabel)) {
                TextField tf = (TextField)item;
                String name = tf.getString();
                if (!record.getCustomerName().equals(name)) {
                    record.setCustomerName(name);
                }
            /* read task name */
            } else if (itemLabel.equals(taskLabel)) {
                TextField tf = (TextField)item;
                String name = tf.getString();
                if (!record.getProjectName().equals(name)) {
                    record.setProjectName(name);
                }
            /* read user field 1 */
            } else if (itemLabel.equals("Text1")) {
                TextField tf = (TextField)item;
                String text = tf.getString();
                if (!record.getCategory().equals(text)) {
                    record.setCategory(text);
                }
            /* read user field 2 */
            } else if (itemLabel.equals("2")) {
                TextField tf = (TextField)item;
                String text = tf.getString();
                if (!record.getNote().equals(text)) {
                    record.setNote(text);
                }
            /* read user field 3 */
            } else if (itemLabel.equals("3")) {
                TextField tf = (TextField)item;
                String text = tf.getString();
                if (!record.getLocation().equals(text)) {
                    record.setLocation(text);
                }
            /* read start date */
            } else if (itemLabel.equals("Date")) {
                DateField df = (DateField)item;
                Date date = df.getDate();
                if (!record.getStartDate().equals(date)) {
                    record.setStartDate(date);
                }
            /* read start time */
            } else if (itemLabel.equals("Start")) {
                DateField df = (DateField)item;
                Date date = df.getDate();
                if (!record.getStartTime().equals(date)) {
                    record.setStartTime(date);
                }
            /* read end time */
            } else if (itemLabel.equals("End")) {
                DateField df = (DateField)item;
                Date date = df.getDate();
                if (!record.getEndTime().equals(date)) {
                    record.setEndTime(date);
                }
            }
        }
    }

    /**
     * Applies selected group name to record.
     * @param mode selection mode
     * @param value value to apply
     * @return result code
     */
    public final int applyPicked(int mode, String value) {
        // Both the field and the record are set, so a later readFields sees no difference.
        // markModified is called directly because a programmatic setString does not fire
        // itemStateChanged.
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            String label = item.getLabel();
            if (mode == 1 && label.equals(clientLabel)) {
                TextField tf = (TextField)item;
                tf.setString(value);
                record.setCustomerName(value);
                record.markModified();
            } else if (mode == 2 && label.equals(taskLabel)) {
                TextField tf = (TextField)item;
                tf.setString(value);
                record.setProjectName(value);
                record.markModified();
            }
        }
        return 0;
    }

    /**
     * @return ID of latest record
     */
    private int findLatestRecordId() {
        int id = 0;
        long maxDate = 0, maxTime = 0;
        // The settings cache holds the latest record ID. A positive value is returned without
        // checking the store, and 0 means unknown.
        int cachedId = settings.getCachedRecordId();
        if (cachedId > 0) {
            return cachedId;
        }
        /* find from store */
        cursor = store.newCursor();
        cursor.openEnumeration(0);
        // This reassigns the editor's record field to the cursor's object, which each nextRecord
        // call refills. Callers must replace or reload record afterwards.
        record = cursor.getRecord();
        while (cursor.hasMore()) {
            cursor.nextRecord();
            long date = record.getStartDate().getTime();
            long time = record.getStartTime().getTime();
            // Latest means the greatest start date, with ties broken by the greater start time. On
            // a full tie the first record seen wins. A record whose date is not above 0 is never
            // chosen.
            if (date > maxDate) {
                maxDate = date;
                maxTime = time;
                id = record.getSequence();
            } else if (date == maxDate && time > maxTime) {
                maxDate = date;
                maxTime = time;
                id = record.getSequence();
            }
        }
        cursor.closeEnumeration();
        cursor = null;
        // A found ID is cached so that later calls skip the scan.
        if (id > 0) {
            settings.setCachedRecordId(id);
            settings.save(true);
        }
        return id;
    }
}
