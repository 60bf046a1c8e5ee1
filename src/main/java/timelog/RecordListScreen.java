/*
 * Shows time records one page at a time in an implicit List and lets the user edit or delete them.
 * openWithFilter builds a fresh RecordList from the store, using the sort order and page size from
 * settings. rebuildList then fills the List for one page, adding Prev and More rows when there are
 * records before or after it. The edit, delete and update paths all map a list index to a record
 * position through pageOffset and rowOffset. Deletes go through a ConfirmForm whose answer returns
 * in onDialogResult, and formatRow builds each row's text from the view format setting.
 */
package timelog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordFilter;

public final class RecordListScreen extends Screen implements CommandListener, DialogListener {
    private RecordStoreHelper storeHelper;
    private RecordList records;
    /**
     * The record object taken from records.getCurrent(); formatRow reads it, so each row shows
     * whatever records.next() or loadRecord last left in it.
     */
    private TimeRecord currentRecord;
    private SettingsStore settings;
    /**
     * Rows per page, read from settings at open time; 0 means a single page holding every record.
     */
    private int pageSize;
    /**
     * Position of the page's first record; More adds pageSize to it and Prev subtracts it.
     */
    private int pageOffset;
    /**
     * 1 when a Prev row sits at the top of the list, else 0; subtracting it turns a list index
     * into a record position, e.g. pageOffset 10 with a Prev row makes list index 3 record 12.
     */
    private int rowOffset;
    private List recordList;
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command editCommand = new Command("Edit", Command.SCREEN, 2);
    private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 3);
    private static final Command previousCommand = new Command("Previous", Command.SCREEN, 4);
    private static final Command moreCommand = new Command("More", Command.SCREEN, 5);

    public RecordListScreen(final Display display, final Displayable parent, final RecordStoreHelper storeHelper, final SettingsStore settings) {
        super(display, parent);
        this.records = null;
        this.currentRecord = null;
        this.pageSize = 0;
        this.pageOffset = 0;
        this.rowOffset = 0;
        this.storeHelper = storeHelper;
        this.settings = settings;
    }

    @Override
    public final int show() {
        super.show();
        // A null filter loads every record.
        this.openWithFilter(null);
        return 0;
    }

    public final int openWithFilter(final RecordFilter recordFilter) {
        // A new RecordList on each call, so changes to sort order, page size or filter take effect
        // at the next open.
        this.records = new RecordList(this.storeHelper);
        this.pageSize = this.settings.getPageSize();
        this.records.loadRecords(this.settings.getSortOrder(), recordFilter);
        this.currentRecord = this.records.getCurrent();
        // Every open starts on the first page.
        this.pageOffset = 0;
        this.rebuildList(this.pageOffset);
        super.display.setCurrent(this.recordList);
        return 0;
    }

    @Override
    public final int goBack() {
        this.recordList = null;
        // records is null after this, so the screen needs openWithFilter again before any other
        // use.
        this.records.clear();
        this.records = null;
        super.goBack();
        return 0;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == RecordListScreen.backCommand) {
            this.goBack();
            return;
        }
        if (command == RecordListScreen.editCommand || command == List.SELECT_COMMAND) {
            final int selectedIndex = this.recordList.getSelectedIndex();
            // An empty list has no selection.
            if (selectedIndex < 0) {
                return;
            }
            final String row = this.recordList.getString(selectedIndex);
            // The Prev and More rows are entries in the same List, so choosing one pages instead
            // of editing.
            if (row == "More") {
                this.pageOffset += this.pageSize;
                this.rebuildList(this.pageOffset);
                return;
            }
            if (row == "Prev") {
                this.pageOffset -= this.pageSize;
                this.rebuildList(this.pageOffset);
                return;
            }
            // The record id is read by position, so records must still match the rows on screen
            // when this runs.
            final Integer id = this.records.getId(this.pageOffset + selectedIndex - this.rowOffset);
            new RecordEditor(super.display, this.recordList, this.storeHelper, this.settings, this).runAction(2, id.intValue());
        }
        else if (command == RecordListScreen.deleteCommand) {
            final int selectedIndex = this.recordList.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            final String row = this.recordList.getString(selectedIndex);
            // Paging rows are not records, so Delete ignores them.
            if (row == "More" || row == "Prev") {
                return;
            }
            if (this.recordList.size() > 0) {
                // The title must equal the one onDialogResult checks, or a confirmation does
                // nothing.
                new ConfirmForm(super.display, this.recordList, this, "Confirm delete", "Delete record?", 2, false).isShown();
            }
        }
        else if (command == RecordListScreen.moreCommand) {
            // The More and Previous commands page the same way as the More and Prev rows.
            this.pageOffset += this.pageSize;
            this.rebuildList(this.pageOffset);
        }
        else if (command == RecordListScreen.previousCommand) {
            this.pageOffset -= this.pageSize;
            this.rebuildList(this.pageOffset);
        }
    }

    @Override
    public final int onDialogResult(final int result, final ConfirmForm confirmForm) {
        // Only a confirmed delete (result == 1) acts, and the selection is read again here, so it
        // must still be the row the user chose.
        if (confirmForm.getTitle().equals("Confirm delete") && result == 1) {
            final int selectedIndex = this.recordList.getSelectedIndex();
            // The id is read before removeAt shifts later positions down, and the store, the List
            // row and the RecordList entry are each removed for the same selection.
            final Integer id = this.records.getId(this.pageOffset + selectedIndex - this.rowOffset);
            this.storeHelper.deleteRecord(id.intValue());
            this.recordList.delete(selectedIndex);
            this.records.removeAt(this.pageOffset + selectedIndex - this.rowOffset);
            // If the deleted record was the cached one, the cache slot is reset and only the
            // changed settings are written.
            if (this.settings.getCachedRecordId() == id.intValue()) {
                this.settings.setCachedRecordId(0);
                this.settings.save(true);
            }
        }
        // Returns 1 for every dialog, whether confirmed or not.
        return 1;
    }

    private void rebuildList(final int offset) {
        // Picking a row sends SELECT_COMMAND.
        this.recordList = new List("Timelog", List.IMPLICIT);
        this.recordList.addCommand(RecordListScreen.backCommand);
        this.recordList.addCommand(RecordListScreen.editCommand);
        this.recordList.addCommand(RecordListScreen.deleteCommand);
        this.recordList.setCommandListener(this);
        // Each call builds a new List and replaces the displayed one, so the previous List and its
        // selection are dropped.
        int rowsLeft = this.pageSize;
        this.rowOffset = 0;
        // Moves the RecordList cursor to the page's first record before rows are appended.
        this.records.setPosition(offset);
        if (offset > 0) {
            this.recordList.append("Prev", null);
            this.recordList.addCommand(RecordListScreen.previousCommand);
            this.rowOffset = 1;
        }
        // a page size of 0 shows all records
        while (this.records.hasNext() && (rowsLeft-- > 0 || this.pageSize == 0)) {
            this.records.next();
            this.recordList.append(this.formatRow(), null);
        }
        // "More" appears only when records remain past this page, e.g. offset 20 and page size 10
        // with 35 records gives 30 < 35; never when page size is 0.
        if (offset + this.pageSize < this.records.size() && this.pageSize != 0) {
            this.recordList.append("More", null);
            this.recordList.addCommand(RecordListScreen.moreCommand);
        }
        // recordList now refers to this new List, which all later index mapping reads from.
        super.display.setCurrent(this.recordList);
    }

    public final int updateSelected() {
        // Reloads the selected record from the store into currentRecord and rewrites only that
        // row; the page and selection must still be those of the record that changed.
        final int selectedIndex = this.recordList.getSelectedIndex();
        final Integer id = this.records.getId(this.pageOffset + selectedIndex - this.rowOffset);
        this.storeHelper.loadRecord(id.intValue(), this.currentRecord);
        this.recordList.set(selectedIndex, this.formatRow(), null);
        return 0;
    }

    private String formatRow() {
        String row = "";
        // Formats 0 to 2 use date style 1 and 3 to 5 use style 2, each ending in project, customer
        // or category, matching the order of the names SettingsScreen.buildViewFormats lists; any
        // other value gives an empty row.
        switch (this.settings.getViewFormat()) {
            case 0:
                row = this.currentRecord.formatDate(1) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getProjectName();
                break;
            case 1:
                row = this.currentRecord.formatDate(1) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getCustomerName();
                break;
            case 2:
                row = this.currentRecord.formatDate(1) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getCategory();
                break;
            case 3:
                row = this.currentRecord.formatDate(2) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getProjectName();
                break;
            case 4:
                row = this.currentRecord.formatDate(2) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getCustomerName();
                break;
            case 5:
                row = this.currentRecord.formatDate(2) + " " + this.currentRecord.formatTime() + " " + this.currentRecord.getCategory();
                break;
            default:
                break;
        }
        return row;
    }
}
