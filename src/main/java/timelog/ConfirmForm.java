package timelog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form that asks a question and hands the answer to a DialogListener: 1 for OK or Yes, 2 for No.
 * It makes itself current when built and returns to its parent once answered.
 */
public final class ConfirmForm extends Form implements CommandListener {
    /* Commands */
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command yesCommand = new Command("Yes", Command.OK, 1);
    private static final Command noCommand = new Command("No", Command.CANCEL, 2);
    /** display */
    private Display display;
    /** screen shown after the answer */
    private Displayable parent;
    /** receives the answer */
    private DialogListener listener;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this dialog
     * @param listener receives the answer
     * @param buttons 1-OK, 2-Yes/No
     */
    public ConfirmForm(Display display, Displayable parent, DialogListener listener, String title, String text, int buttons, boolean b) {
        super(title);
        this.display = display;
        this.parent = parent;
        this.listener = listener;
        append(text);
        if (buttons == 2) {
            addCommand(yesCommand);
            addCommand(noCommand);
        } else {
            addCommand(okCommand);
        }
        setCommandListener(this);
        display.setCurrent(this);
    }

    /**
     * Turns the pressed command into the answer and returns to the parent.
     * @param command user selected command
     * @param displayable this dialog
     */
    public final void commandAction(Command command, Displayable displayable) {
        listener.onDialogResult(command == noCommand ? 2 : 1, this);
        display.setCurrent(parent);
    }
}
