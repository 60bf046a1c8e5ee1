package timelog;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the distinct client or task names found in all records and passes the chosen one to the
 * editor through applyPicked.
 */
public final class GroupPicker extends Screen implements CommandListener {
    /* Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    /** menu */
    private List list;
    /** storage of records */
    private RecordStoreHelper store;
    /** list of client/project values */
    private Hashtable values;
    /** parent screen */
    private RecordEditor parentEditor;
    /** type of list */
    private int mode;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this screen
     */
    public GroupPicker(Display display, Displayable parent, RecordStoreHelper store, RecordEditor parentEditor) {
        super(display, parent);
        this.store = store;
        this.parentEditor = parentEditor;
    }

    /**
     * Shows screen.
     * @param mode 1-client, 2-task
     */
    public final int show(int mode) {
        super.show();
        this.mode = mode;
        /* cursor for enumerating records */
        RecordCursor cursor;
        cursor = store.newCursor();
        cursor.openEnumeration(0);
        // One shared object that each nextRecord call refills.
        TimeRecord record = cursor.getRecord();
        String name = null;
        /* iterate */
        values = new Hashtable(10);
        while (cursor.hasMore()) {
            cursor.nextRecord();
            /* get record value */
            if (mode == 1) {
                name = record.getCustomerName();
            } else if (mode == 2) {
                name = record.getProjectName();
            }
            /* add to list */
            if (!values.containsKey(name)) {
                values.put(name, new Integer(1));
            }
        }
        cursor.closeEnumeration();
        /* create list */
        list = new List("Timelog", Choice.IMPLICIT);
        list.addCommand(backCommand);
        list.addCommand(selectCommand);
        list.setCommandListener(this);
        fillList();
        /* display */
        super.display.setCurrent(list);
        return 0;
    }

    /**
     * Releases resources.
     */
    public final int goBack() {
        list = null;
        // show must have run first, since values is created there.
        values.clear();
        values = null;
        super.goBack();
        return 0;
    }

    /**
     * Callback for back and select command.
     * @param command user selected command
     * @param display displayable
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == backCommand) {
            goBack();
        } else if (command == selectCommand || command == List.SELECT_COMMAND) {
            // An empty list has no selection.
            if (list.getSelectedIndex() < 0) {
                return;
            }
            String value = list.getString(list.getSelectedIndex());
            // Applied before leaving so the editor's form already shows the value when it becomes
            // current again.
            parentEditor.applyPicked(mode, value);
            goBack();
        }
    }

    /**
     * Fills list with collected values.
     */
    private void fillList() {
        Enumeration en = values.keys();
        while (en.hasMoreElements()) {
            String value = (String)en.nextElement();
            list.append(value, null);
        }
    }
}
