package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import timelog.RecordStoreHelper;
import timelog.Screen;
import timelog.SettingsStore;

/**
 *	Email writing form
 *
 *
 *	Screen to allow edit of esserntial email attributes.
 *
 */
public final class EmailForm extends Screen implements CommandListener {
	private Form form;
	private EmailSender sender;
	/**
	 * Guarded by the synchronized beginSend and endSend, so only one send runs at a time.
	 */
	private boolean sending = false;
	private RecordStoreHelper store;
	private SettingsStore settings;

	//Buttons
	private final static Command sendCommand = new Command("Send", Command.SCREEN, 1);	
	private final static Command defaultCommand = new Command("Set default", Command.SCREEN, 2);	
	private final static Command backCommand = new Command("Back", Command.BACK, 3);	
	
	public EmailForm(Display display, Displayable parent, RecordStoreHelper storeHelper, SettingsStore settings) {
		super(display, parent);
		this.store = storeHelper;
		this.settings = settings;
	}
	
	/**
	 * Begins the send process.
	 * @return true if the send process was started, false if one is already running.
	 */
	public final synchronized boolean beginSend() {
		// After a true result the caller owns the send until it calls endSend. Until then, every
		// later call shows an alert and returns false.
		if (sending) {
			// send process already running - ignore
			Alert a = new Alert("Send process running...",
				"A send process is already running", null, AlertType.INFO);
			display.setCurrent(a);
			return false;
		}
		else {
			sending = true;
			return true;
		}
	}
	
	/**
	 * End the send process
	 */
	public final synchronized void endSend() {
		sending = false;
	}
	
	/**
	 * Shows form and returns, may occur during call
	 *
	 * 	@see Screen#show() 
	 *
	 */
	public final int show() {
		// saveFields writes the fields back to the settings by matching these labels.
		form = new Form("Send Email");

		//SMTP server field
		TextField serverField = new TextField("smtp server", settings.getMailServer(), 40, TextField.ANY);
		form.append(serverField);
		
		//Sender address field
		TextField fromField = new TextField("from email address", settings.getFromAddress(), 40, TextField.EMAILADDR);
		form.append(fromField);
		
		//Recipient address field
		TextField toField = new TextField("to email address", settings.getToAddress(), 40, TextField.EMAILADDR);
		form.append(toField);

		// Must stay the fourth item appended, because saveFields reads it at index 3.
		ChoiceGroup options = new ChoiceGroup("Options", Choice.MULTIPLE);
		options.append("Trace sending", null);
		form.append(options);
		
		// set command and context
		form.addCommand(sendCommand);
		form.addCommand(defaultCommand);
		form.addCommand(backCommand);

		form.setCommandListener(this);

		display.setCurrent(form);
		return 0;
	}

	/**
	 * Hides form and returns, may occur during call
	 *
	 * 	@see Screen#goBack() 
	 *
	 */	
	public final int goBack() {
		// A sender exists only after Send has been pressed at least once.
		if (sender != null) sender.closeConnections();
		
		// Leaving the form saves and persists the fields, so edits are kept even without Set
		// default.
		saveFields();
		this.settings.save(true);
		
		//Set unused member to null, cleanup
		form = null;
		super.goBack();
		
		return 0;
	}

	/**
	 * Implements Commandlistener. Event dispatcher
	 */
	public final void commandAction(Command command, Displayable displayable) {

		
	// Back acts only when the event comes from this form.
	if (command == backCommand && displayable.equals(this.form)) {
			goBack();
		}

		if (command == sendCommand) {
			// Fields are saved and stored first, so the settings that the sender reloads hold the
			// values on screen.
			saveFields();
			this.settings.save(true);
			sender = new EmailSender(display, this, settings, store);
			sender.start();
		}
		
		if (command == defaultCommand) {
			saveFields();
			this.settings.save(true);
		}
	}

	/**
	 *  Extract field values from  the ui
	 */
	private void saveFields()
	{	Item item;
		ChoiceGroup options;
		// Only selection[0] is read. The array must be at least as long as the group.
		boolean[] selection = new boolean[2];
		
		for (int index = 0; index < form.size(); index ++) {
			
			item = form.get(index);
			String label = item.getLabel() ;
			// Labels must match the text used in show exactly, or the field is skipped.
			if (label == null) continue;
			
			if (label.equals("smtp server")) {
				TextField textField = (TextField)item;
				
				settings.setMailServer(textField.getString());
			}
			else if (label.equals("from email address")) {
				TextField textField = (TextField)item;
				
				settings.setFromAddress(textField.getString());
			}
			else if (label.equals("to email address")) {
				TextField textField = (TextField)item;
				
				settings.setToAddress(textField.getString());
			}
		}
		
		options = (ChoiceGroup)form.get(3);
		options.getSelectedFlags(selection);
		this.settings.setTraceSending(selection[0]);
	}
	

	/**
	 * Obtain form instance
	 * 
	 * @return the form
	 */
	public final Displayable getForm() {
		return this.form;
	}
	
	/**
	 * Show an alert
	 * 
	 * @param value The message to show
	 */
	public final void showAlert(String value) {
		Alert alert = new Alert("Alert", value, null, null);
		alert.setTimeout(Alert.FOREVER);
		// After dismissal, the display returns to this form.
		this.display.setCurrent(alert, this.form);
	}
}
