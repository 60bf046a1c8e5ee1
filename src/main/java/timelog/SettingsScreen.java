/*
 * Edits display and label settings on a Form, and has sort order and view format chosen from a
 * separate implicit List. show reloads settings from the store and builds the form. commandAction
 * serves both the form and the option list, telling them apart by whether optionList is set. A
 * choice in the option list goes straight into settings and into the matching StringItem, while
 * saveSettings copies the text fields and flags from the form into settings by item label. Save
 * and Back on the form write every setting to the store; Back on the option list only returns to
 * the form.
 */
package timelog;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends Screen implements CommandListener {
    private Form settingsForm;
    private List optionList;
    private SettingsStore settings;
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command sortOrderCommand = new Command("Set Sort Order", Command.SCREEN, 2);
    private static final Command viewFormatCommand = new Command("Set View format", Command.SCREEN, 3);
    /**
     * Indexed by the stored sort order, and the index chosen in the option list becomes that
     * stored value.
     */
    private final String[] sortOrderNames;
    /**
     * Rebuilt from the current labels, since formats 0, 1, 3 and 4 include the task or client
     * label.
     */
    private String[] viewFormatNames;
    /**
     * The kind of option list on screen, or null while the form shows.
     */
    private String optionKind;

    public SettingsScreen(final Display display, final Displayable parent, final SettingsStore settings) {
        super(display, parent);
        this.optionList = null;
        this.sortOrderNames = new String[]{"None", "Date/Start Desc", "Date/Start Ascend"};
        this.optionKind = null;
        this.settings = settings;
    }

    @Override
    public final int show() {
        super.show();
        // load overwrites each slot that has a stored record, so unsaved changes to those slots
        // are replaced by stored values.
        this.settings.load();
        this.viewFormatNames = this.buildViewFormats();
        this.settingsForm = new Form("Settings");
        // Item order matters: commandAction updates items 1 and 2 by position, so the sort order
        // and view format StringItems must stay second and third.
        this.settingsForm.append(new StringItem("View options:", null));
        this.settingsForm.append(new StringItem("sort order\n", this.sortOrderNames[this.settings.getSortOrder()]));
        this.settingsForm.append(new StringItem("view format\n", this.viewFormatNames[this.settings.getViewFormat()]));
        // The field holds up to five digits; an empty field is saved as 0, which RecordListScreen
        // treats as showing every record.
        this.settingsForm.append(new TextField("view page size", Integer.toString(this.settings.getPageSize()), 5, TextField.NUMERIC));
        this.settingsForm.append(new TextField("Client Label", this.settings.getClientLabel(), 15, TextField.ANY));
        this.settingsForm.append(new TextField("Task Label", this.settings.getTaskLabel(), 15, TextField.ANY));
        // AutoEnd and cache are independent flags at indices 0 and 1, the order saveSettings
        // reads them in.
        final ChoiceGroup choiceGroup = new ChoiceGroup("LastRecord", Choice.MULTIPLE);
        choiceGroup.append("AutoEnd", null);
        choiceGroup.append("cache", null);
        choiceGroup.setSelectedIndex(0, this.settings.isAutoEnd());
        choiceGroup.setSelectedIndex(1, this.settings.isCacheEnabled());
        this.settingsForm.append(choiceGroup);
        this.settingsForm.addCommand(SettingsScreen.backCommand);
        this.settingsForm.addCommand(SettingsScreen.saveCommand);
        this.settingsForm.addCommand(SettingsScreen.sortOrderCommand);
        this.settingsForm.addCommand(SettingsScreen.viewFormatCommand);
        this.settingsForm.setCommandListener(this);
        super.display.setCurrent(this.settingsForm);
        return 0;
    }

    @Override
    public final int goBack() {
        this.settingsForm.setCommandListener(null);
        this.settingsForm = null;
        super.goBack();
        return 0;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // A non-null optionList means the sort order or view format list is showing and sent this
        // command.
        if (this.optionList != null) {
            final List list = (List)displayable;
            // Back from the list keeps the previous setting.
            if (command == SettingsScreen.backCommand) {
                this.backToSettings();
                return;
            }
            if (command == SettingsScreen.selectCommand || command == List.SELECT_COMMAND) {
                final int selectedIndex = list.getSelectedIndex();
                // optionKind is compared by reference with the same literals showOptionList
                // receives; Java interns equal literals, so these match, while a kind built at run
                // time would match neither.
                if (this.optionKind == "Sort Order") {
                    // The chosen index is stored in settings at once, but reaches the record store
                    // only on Save or Back.
                    this.settings.setSortOrder(selectedIndex);
                    ((StringItem)this.settingsForm.get(1)).setText(this.sortOrderNames[selectedIndex]);
                }
                else if (this.optionKind == "View Format") {
                    this.settings.setViewFormat(selectedIndex);
                    ((StringItem)this.settingsForm.get(2)).setText(this.viewFormatNames[selectedIndex]);
                }
                this.backToSettings();
                return;
            }
        }
        if (command == SettingsScreen.saveCommand) {
            this.saveSettings();
            // false writes all sixteen slots, not just the changed ones.
            this.settings.save(false);
        }
        else if (command == SettingsScreen.backCommand) {
            // Back saves as well, so leaving the form keeps its edits.
            this.saveSettings();
            this.settings.save(false);
            this.goBack();
        }
        else if (command == SettingsScreen.sortOrderCommand) {
            this.showOptionList("Sort Order", this.sortOrderNames);
        }
        else if (command == SettingsScreen.viewFormatCommand) {
            // Form edits go into settings first so the format names show any newly typed labels.
            this.saveSettings();
            this.viewFormatNames = this.buildViewFormats();
            this.showOptionList("View Format", this.viewFormatNames);
        }
    }

    private String[] buildViewFormats() {
        final String[] formats = new String[6];
        formats[0] = "MM/DD HH:MM " + this.settings.getTaskLabel();
        formats[1] = "MM/DD HH:MM " + this.settings.getClientLabel();
        formats[2] = "MM/DD HH:MM text1";
        formats[3] = "DD/MM HH:MM " + this.settings.getTaskLabel();
        formats[4] = "DD/MM HH:MM " + this.settings.getClientLabel();
        formats[5] = "DD/MM HH:MM text1";
        return formats;
    }

    private void saveSettings() {
        final boolean[] flags = new boolean[3];
        // Items are found by label rather than position; the heading and the two StringItems match
        // no label and are skipped.
        for (int i = 0; i < this.settingsForm.size(); ++i) {
            final Item item = this.settingsForm.get(i);
            final String label = item.getLabel();
            if (label != null) {
                if (label.equals("Client Label")) {
                    this.settings.setClientLabel(((TextField)item).getString());
                }
                else if (label.equals("Task Label")) {
                    this.settings.setTaskLabel(((TextField)item).getString());
                }
                else if (label.equals("view page size")) {
                    int pageSize;
                    try {
                        // A non-number, including an empty field, becomes 0.
                        pageSize = Integer.parseInt(((TextField)item).getString());
                    }
                    catch (NumberFormatException ex) {
                        pageSize = 0;
                    }
                    this.settings.setPageSize(pageSize);
                }
                else if (label.equals("LastRecord")) {
                    ((ChoiceGroup)item).getSelectedFlags(flags);
                    // Index 0 is AutoEnd and 1 is cache, the order show appends them in.
                    this.settings.setAutoEnd(flags[0]);
                    // Toggling the cache flag also resets the cached record id.
                    this.settings.setCacheEnabled(flags[1]);
                }
            }
        }
    }

    private void showOptionList(final String optionKind, final String[] options) {
        // optionKind and optionList are set here and cleared together in backToSettings;
        // commandAction routes commands by them.
        this.optionKind = optionKind;
        this.optionList = new List(optionKind, List.IMPLICIT);
        for (int i = 0; i < options.length; ++i) {
            this.optionList.append(options[i], null);
        }
        this.optionList.addCommand(SettingsScreen.selectCommand);
        this.optionList.addCommand(SettingsScreen.backCommand);
        this.optionList.setCommandListener(this);
        super.display.setCurrent(this.optionList);
    }

    private void backToSettings() {
        // Clearing optionList sends later commands to the form branch of commandAction, and the
        // form's listener is set again before it is shown.
        this.optionList.setCommandListener(null);
        this.optionList = null;
        this.optionKind = null;
        this.settingsForm.setCommandListener(this);
        super.display.setCurrent(this.settingsForm);
    }
}
