package timelog;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Shows the request code and takes a key: a valid key is saved, an invalid one refused.
 */
public final class RegisterScreen extends Screen implements CommandListener {
    /* Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command okCommand = new Command("OK", Command.SCREEN, 1);
    /** settings */
    private SettingsStore settings;
    /** register form */
    private Form form;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this screen
     */
    public RegisterScreen(Display display, Displayable parent, SettingsStore settings) {
        super(display, parent);
        this.settings = settings;
    }

    /**
     * Shows screen.
     */
    public final int show() {
        super.show();
        form = new Form("Register");
        form.append(new StringItem("Request code", settings.getRequestCode()));
        // setKey takes at most 64 characters.
        form.append(new TextField("Key", "", 64, TextField.ANY));
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        super.display.setCurrent(form);
        return 0;
    }

    /**
     * Callback for back and OK command.
     * @param command user selected command
     * @param display displayable
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == backCommand) {
            goBack();
        } else if (command == okCommand) {
            settings.setKey(((TextField)form.get(1)).getString());
            if (settings.isValidKey(0)) {
                settings.save(true);
                Alert alert = new Alert("Register", "Registered copy", null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                goBack();
                super.display.setCurrent(alert);
            } else {
                Alert alert = new Alert("Register", "Invalid key", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                super.display.setCurrent(alert, form);
            }
        }
    }
}
