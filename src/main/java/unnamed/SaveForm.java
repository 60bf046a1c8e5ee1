package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import timelog.ConfirmForm;
import timelog.DialogListener;
import timelog.RecordStoreHelper;
import timelog.Screen;
import timelog.SettingsStore;

/**
 *	Saving form
 *
 *
 *	Screen to allow enter path where to save. 
 *
 */
public final class SaveForm extends Screen implements CommandListener, DialogListener {	
	private RecordStoreHelper store;
	private SettingsStore settings;
	private Form form;
	private ConfirmForm overwriteDialog;
	/**
	 * 0 means no answer yet. It is set by onDialogResult and reset after each use in
	 * commandAction.
	 */
	private int pendingAnswer; 	/*Answer from dialog 
								  1: yes. -> overwrite 
								  2: no. -> exit
								 */
	private String fileName;
	
	//Buttons
	private final static Command backCommand = new Command("Back", Command.BACK, 1);	
	private final static Command browseCommand = new Command("Browse", Command.SCREEN, 1);	
	private final static Command saveCommand = new Command("Save", Command.SCREEN, 2);	
	private final static Command resetRootCommand = new Command("Reset browse root", Command.SCREEN, 3);
	
	public SaveForm(Display display, Displayable parent, RecordStoreHelper storeHelper, SettingsStore settings) {
		super(display, parent);
		this.store = storeHelper;
		this.settings = settings;
	}

	
	/**
	 * Begins screen show operations
	 *
	 * 	@see Screen#show() 
	 */
	public final int show() {
		super.show();
		form = new Form("Save records");
		
		TextField pathField = new TextField("Path/Filename:", "", 120, TextField.ANY);
		form.append(pathField);
		
		form.addCommand(browseCommand);
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.addCommand(resetRootCommand);
		form.setCommandListener(this);
				
		display.setCurrent(form);
		return 0;
	}

	/**
	 * Go back one screen
	 * Returns defered processing to parent screen
	 *
	 * 	@see Screen#goBack() 
	 */	
	public final int goBack() {
		
		//Set unused member to null, cleanup
		form = null;
		super.goBack();
		
		return 0;
	}

	/**
	 * Command handler for command events
	 * 
	 * Command handler for commannd events, implements savings handling.
	 * Is triggered by events generated 
	 * 
	 * @param event
	 * 			 The event specifier
	 * @param displayable
	 * 			 The entity that generated the event
	 */
	public final void commandAction(Command event, Displayable displayable) {
		//Filesave overwrite dialog correlation
		if (overwriteDialog != null)
			//check if its save dialog
			if (((ConfirmForm)displayable).getTitle().equals("Confirm overwrite!")) { 
				// pendingAnswer is read right after forwarding, so it has a value only if the
				// dialog reported through onDialogResult during this call.
				this.overwriteDialog.commandAction(event, displayable);
				if (pendingAnswer == 1){ // yes dialog sets
					overwriteDialog = null;
					
					//overwrite file
					startSave(fileName, true); 
				}
				else if (pendingAnswer == 2){  // dialog sets; no -- exit
					overwriteDialog = null;
					display.setCurrent(form);
				}
				// Reset so that an old answer cannot act on the next dialog.
				pendingAnswer = 0;
				return;
			}


		if (event.equals(backCommand)) {
			goBack();
			return;
		}

	if (event.equals(browseCommand)) {
	    	FileBrowser fileBrowser = new FileBrowser(display, this.form, settings, this);
    		fileBrowser.show();
			return;
		}

		if (event.equals(saveCommand)) {
	    	// The path field is form item 0. setFileName writes to the same index.
	    	fileName = ((TextField)form.get(0)).getString();
	    	if (fileName != null && !fileName.equals("")) {
	    		// A trailing slash names a folder, not a file.
	    		if(fileName.endsWith("/")) {
	    			Alert alert = new Alert("It should be a file!", "Please specify a file instead of folder", null, AlertType.ERROR);
	    			
	    			this.display.setCurrent(alert);
	    			return;
	    		}
				startSave(fileName, false);
	    		return;
	    	}
	    	else {
    			Alert alert = new Alert("Set filename", "Set path/filename to save", null, AlertType.ERROR);
    			
    			this.display.setCurrent(alert);
	    		return;
	    	}
		}
		
		// Clears the stored browse folder and persists it at once.
		if (event == resetRootCommand) {
			settings.setBrowseFolder("");
			settings.save(true);
		}
	}

	public final int onDialogResult(int result, ConfirmForm dialog) {
		
		if (dialog.getTitle().equals("Confirm overwrite!")) {
			pendingAnswer = result;
		}
		
		// Always returns 1, whatever the dialog or result.
		return 1;
	}

	/**
	 * The event argument is unused. The field is updated as well, so Save uses the chosen path.
	 */
	public final int setFileName(int event, final String fileName) {
		this.fileName = fileName;
		
		TextField fileNameField;
		fileNameField = (TextField)form.get(0);
		fileNameField.setString(this.fileName);

		return 1;
	}

	private int fileExists(String fileName) {
		FileConnection connection;
		
		try {
			// open connection 
			connection = (FileConnection)Connector.open("file:///" + fileName, Connector.READ);
			
			boolean exists = connection.exists();
			connection.close();
			if (exists) return 1;
			else return 0;
		}
		catch (Exception e) {
			String message = "";
			if (e.getMessage() != null	&& e.getMessage().length() > 0) {
				message = e.getMessage();
			}

			Alert alert = new Alert("Error!", message, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			
		}
		return -1;
		
	}

	private void startSave(String fileName, boolean bForce) {
		// Start saving to the file
		new Thread(new HandlerCall(this, fileName, bForce)).start();
	}

	final void saveFile(String fileName, boolean bForce) {
				
		int fileExists = fileExists(fileName);
		
		// Only an existing file without bForce asks first. After an open error (-1), the write is
		// still attempted, without create().
		if (fileExists == 1 && !bForce) {
			this.overwriteDialog = new
					ConfirmForm(display, form, this, "Confirm overwrite!", "File exists! Do you want to overwrite file(y/n)?",
							2, true);
			pendingAnswer = 0; // reset flag
		    // The dialog's commands come to this form's commandAction, which routes them by the
		    // dialog title.
		    this.overwriteDialog.setCommandListener(this);
		    display.setCurrent(this.overwriteDialog);

		}
		else {
			
			OutputStream fileOutputStream = null;
			FileConnection connection = null;

			try {
				
				connection = (FileConnection)Connector.open("file:///" + fileName);
				// create() is called only when the file is known to be absent. A forced overwrite
				// opens the existing file.
				if (fileExists == 0){
					connection.create();
				}
		    	
		    	fileOutputStream = connection.openOutputStream();
		    	// A failed export has shown its own alert.
		    	if (RecordExporter.writeRecords(display, this.store.getStore(), fileOutputStream, settings, true) != 0)
		    		return;
		    	
		    	// Flushed and closed before the success alert is shown.
		    	fileOutputStream.flush();
		    	fileOutputStream.close();
		    	fileOutputStream = null;
		    	
		    	Alert alert = new Alert("Info", "Records saved", null, AlertType.INFO);
				display.setCurrent(alert);
		    	
				return;
				
		    	
			}
			catch (Exception e) {
				String message = "Unable to write/create file '" + fileName + "'\n";
				if (e.getMessage() != null	&& e.getMessage().length() > 0) {
					message = message + e.getMessage();
				}
				
				Alert alert = new Alert("Error!", message, null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
			finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
					if (connection != null)
						connection.close();
				}
				catch (Exception e) {}
			}
 		
		}
	}
}
