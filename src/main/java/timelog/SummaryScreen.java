/*
 * Sums logged time per client or per task, optionally limited to a start-date range, and shows the
 * sums as percentage or day/hour/minute lists. The top menu offers both groupings and a date
 * filter form. Picking a grouping scans every record through a cursor into the totals table, moves
 * state from 0 to 1 and shows percentages. In state 1, Percent and Hours redraw the same totals,
 * and selecting a row opens a record list filtered by that name and the current dates. Every
 * redraw builds a new List through createMenu, and commandAction reacts only to the current menu
 * or the open filter form.
 */
package timelog;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

public final class SummaryScreen extends Screen implements CommandListener {
    /* Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command percentCommand = new Command("Percent", Command.SCREEN, 2);
    private static final Command hoursCommand = new Command("Hours", Command.SCREEN, 3);
    private static final Command reselectCommand = new Command("Reselect", Command.SCREEN, 4);
    /**
     * Clear is added only to the filter form, where it empties both date fields and the stored
     * range.
     */
    private static final Command clearCommand = new Command("Clear", Command.SCREEN, 2);
    /** storage of records */
    private RecordStoreHelper store;
    /** settings */
    private SettingsStore settings;
    /** summary information */
    private Hashtable totals;
    /** start of filter by date */
    private Date startDate;
    /** end of filter by date */
    private Date endDate;
    /** displayed list */
    private List menu;
    /** filtering form */
    private Form filterForm;
    /** Screen state */
    private int state;
    /** selected type: 1-client, 2-task */
    private int selectedKind;
    /** menu */
    private String[] menuItems;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this screen
     */
    public SummaryScreen(Display display, Displayable parent, RecordStoreHelper store, SettingsStore settings) {
        super(display, parent);
        this.store = store;
        this.settings = settings;
        // The order of entries matters because commandAction turns the selected index into
        // selectedKind: index 0 means client, 1 means task and 2 opens the date filter.
        menuItems = new String[3];
        menuItems[0] = "By " + settings.getClientLabel();
        menuItems[1] = "By " + settings.getTaskLabel();
        menuItems[2] = "Filter Dates";
    }

    /**
     * Shows screen.
     */
    public final int show() {
        super.show();
        // State 0 means the top menu is showing and state 1 means a summary list is showing, which
        // changes what Back and Select do.
        state = 0;
        createMenu(menuItems);
        super.display.setCurrent(menu);
        return 0;
    }

    /**
     * Releases resources.
     */
    public final int goBack() {
        menu = null;
        if (totals != null) {
            totals.clear();
        }
        totals = null;
        super.goBack();
        return 0;
    }

    /**
     * Callback for back and select command.
     * @param command user selected command
     * @param display displayable
     */
    public final void commandAction(Command command, Displayable display) {
        // Each redraw replaces menu with a new List, so commands from a list no longer on screen
        // fail this test here.
        if (display.equals(menu)) {
            if (command == backCommand) {
                // From a summary list, Back rebuilds the top menu and keeps totals; from the top
                // menu it leaves the screen.
                if (state == 1) {
                    state = 0;
                    createMenu(menuItems);
                    super.display.setCurrent(menu);
                } else {
                    goBack();
                }
            } else if (command == selectCommand || command == List.SELECT_COMMAND) {
                if (state == 0) {
                    int index = menu.getSelectedIndex();
                    // Adding one gives the 1-client, 2-task codes that computeTotals and LogFilter
                    // take. For the filter entry it becomes 3, but state stays 0, so the next
                    // grouping pick overwrites it.
                    selectedKind = index + 1;
                    if (index == 2) {
                        filterForm = new Form("Filter");
                        DateField df;
                        df = new DateField("Start", DateField.DATE);
                        // The form starts from the previously kept range, or from null dates when
                        // none is set.
                        df.setDate(startDate);
                        filterForm.append(df);
                        df = new DateField("End", DateField.DATE);
                        df.setDate(endDate);
                        filterForm.append(df);
                        filterForm.addCommand(backCommand);
                        filterForm.addCommand(clearCommand);
                        filterForm.setCommandListener(this);
                        super.display.setCurrent(filterForm);
                        return;
                    }
                    computeTotals(selectedKind);
                    showPercent();
                    state = 1;
                } else if (state == 1) {
                    // openRecordQuery maps the list index back to a name, which relies on the rows
                    // having been appended in the key order of totals.
                    openRecordQuery(menu.getSelectedIndex(), selectedKind);
                }
            } else if (command == percentCommand) {
                showPercent();
            } else if (command == hoursCommand) {
                showSummary();
            } else if (command == reselectCommand) {
                // Reselect also drops the date range, so the next summary covers all records.
                menu = null;
                startDate = null;
                endDate = null;
                show();
            }
        }
        // Only Back stores the form's dates. A DateField left unset gives null here, which turns
        // the range filter off in computeTotals.
        if (display.equals(filterForm)) {
            if (command == backCommand) {
                Item item;
                item = filterForm.get(0);
                startDate = ((DateField)item).getDate();
                item = filterForm.get(1);
                endDate = ((DateField)item).getDate();
                super.display.setCurrent(menu);
                filterForm = null;
            }
            if (command == clearCommand) {
                Item item;
                item = filterForm.get(0);
                ((DateField)item).setDate(null);
                item = filterForm.get(1);
                ((DateField)item).setDate(null);
                startDate = null;
                endDate = null;
            }
        }
    }

    /**
     * Computes totals and stores them into table.
     * @param type type: 1-customer, 2-project
     * @return result code
     */
    private int computeTotals(int type) {
        String name = null;
        /* cursor for enumerating records */
        RecordCursor cursor;
        cursor = store.newCursor();
        cursor.openEnumeration(0);
        TimeRecord record = cursor.getRecord();
        // The range applies only when both ends are set, so with one end missing nothing is
        // filtered. Bounds are inclusive and are compared with each record's start date in
        // milliseconds.
        boolean rangeFilter = startDate != null && endDate != null;
        /* filter */
        long start = 0;
        long end = 0;
        if (rangeFilter) {
            start = startDate.getTime();
            end = endDate.getTime();
        }
        /* iterate */
        totals = new Hashtable(10);
        while (cursor.hasMore()) {
            // The loop reads the record object fetched before it after every nextRecord call.
            cursor.nextRecord();
            boolean match = false;
            /* filter by date */
            if (rangeFilter) {
                long time = record.getStartDate().getTime();
                if (start <= time && end >= time) {
                    match = true;
                }
            } else {
                match = true;
            }
            /* add to summary */
            if (match) {
                /* get record value */
                if (type == 1) {
                    name = record.getCustomerName();
                } else if (type == 2) {
                    name = record.getProjectName();
                }
                // Each duration is divided by 60 with truncation before summing, so two records of
                // 119 add 1 + 1 = 2 rather than 3. showSummary and showPercent treat these sums as
                // minutes.
                int dur = record.getDuration() / 60;
                if (totals.containsKey(name)) {
                    dur += ((Integer)totals.get(name)).intValue();
                }
                totals.put(name, new Integer(dur));
            }
        }
        cursor.closeEnumeration();
        return 0;
    }

    /**
     * Create menu.
     * @param items menu items
     */
    private void createMenu(String[] items) {
        if (items == null) {
            menu = new List("Summary", Choice.IMPLICIT);
        } else {
            menu = new List("Summary", Choice.IMPLICIT, items, null);
        }
        menu.addCommand(backCommand);
        menu.addCommand(selectCommand);
        menu.addCommand(reselectCommand);
        menu.setCommandListener(this);
    }

    /**
     * Shows summary using hours.
     */
    private void showSummary() {
        createMenu(null);
        Enumeration en = totals.keys();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            int mins = ((Integer)totals.get(name)).intValue();
            int length = name.length();
            // Names are cut or space-padded to 15 characters so the figures line up. The 17-space
            // source string covers the largest pad of 15.
            int pad = length < 15 ? 15 - length : 0;
            length = length < 15 ? length : 15;
            name = name.substring(0, length).concat("                 ".substring(0, pad));
            /* calculate time */
            int days = mins / (60 * 24);
            int hours = (mins % (60 * 24)) / 60;
            int minutes = (mins % (60 * 24)) % 60;
            name += Integer.toString(days) + "d" + Integer.toString(hours) + ":" + Integer.toString(minutes);
            /* display */
            menu.append(name, null);
        }
        menu.addCommand(percentCommand);
        menu.addCommand(hoursCommand);
        super.display.setCurrent(menu);
    }

    /**
     * Shows summary using percents.
     */
    private void showPercent() {
        createMenu(null);

        int mins;
        int total = 0;
        /* calculate total */
        Enumeration en = totals.keys();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            mins = ((Integer)totals.get(name)).intValue();
            total += mins;
        }
        /* display */
        en = totals.keys();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            mins = ((Integer)totals.get(name)).intValue();
            int length = name.length();
            int pad = length < 15 ? 15 - length : 0;
            length = length < 15 ? length : 15;
            name = name.substring(0, length).concat("                 ".substring(0, pad));
            /* calculate amount */
            String amount;
            if (total == 0) {
                amount = "0";
            } else {
                // Integer division truncates each share, so three groups of 20 out of 60 minutes
                // each show 33 % and the column sums to 99. With a zero total the row shows 0
                // without a percent sign.
                amount = Integer.toString(100 * mins / total) + " %";
            }
            name += amount;
            /* display */
            menu.append(name, null);
        }
        menu.addCommand(percentCommand);
        menu.addCommand(hoursCommand);
        super.display.setCurrent(menu);
    }

    /**
     * Opens record screen with selected client or project.
     * @param selIndex selected index
     * @param mode selection mode: 1 - client, 2 - project
     * @return result code
     */
    private int openRecordQuery(int selIndex, int mode) {
        String name = "";
        int index = 0;
        Enumeration en = totals.keys();
        while (en.hasMoreElements()) {
            name = (String)en.nextElement();
            // This walk and the display loops enumerate the same table, which changes only in
            // computeTotals, so the n-th key matches the n-th row. If selIndex is past the end,
            // name stays as the last key; with an empty table it stays empty.
            if (index == selIndex) {
                break;
            }
            index++;
        }
        RecordListScreen rs = new RecordListScreen(super.display, menu, store, settings);
        // In state 1 the dates can change only through Reselect, which leaves state 1, so this
        // range is the one the totals were computed with.
        rs.openWithFilter(new LogFilter(mode, name, startDate, endDate));
        return 0;
    }
}
