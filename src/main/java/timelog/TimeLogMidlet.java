/*
 * Opens two stores when the MIDlet starts, the time records and the settings, and checks the
 * registration key and the trial days left before it shows either the main menu or an error form.
 * commandAction sends each command down one path: first a pending expiry reminder, then the
 * Send/Save submenu, then exit, back and register, then the main menu choices. Each choice builds
 * a screen from the shared display, stores and main menu and shows it. Exit and back go through
 * showExpiryReminder, which can show a reminder instead of quitting; the next command on that
 * reminder ends the app.
 */
package timelog;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.BluetoothSendScreen;
import unnamed.EmailForm;
import unnamed.IrSendScreen;
import unnamed.SaveForm;

/**
 * Timelog MIDlet 
 * Main midlet program
 */
public class TimeLogMidlet extends MIDlet implements CommandListener,DialogListener {
	private Display display;
	private final static Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private final static Command backCommand = new Command("Back", Command.BACK, 2);
	private final static Command selectCommand = new Command("Select", Command.SCREEN, 1);
	private final static Command registerCommand = new Command("Register", Command.SCREEN, 2);
	private RecordStoreHelper dataStore=null;
	private SettingsStore settings=null;
	/**
	 * Holds "MainMenu", "SendMenu" or "Error"; only "SendMenu" changes how commandAction handles a
	 * command.
	 */
	private String state=null;
	private Form errorForm;
	private List mainMenu;
	/**
	 * Built on the first Send/Save choice and kept for later visits.
	 */
	private List sendMenu;
	/**
	 * Not null only while the expiry reminder built by showExpiryReminder is pending.
	 */
	private ConfirmForm reminder;
	private String messages[];

	public TimeLogMidlet() 
	{ 
	}
	//
	// startApp: Opens the stores and shows the main menu or an error form
	//
	protected void startApp() 
	{  
		String error="";
		boolean fail=false;
		reminder=null;
		// Index 0 is the extra menu entry, 1 the reminder title, 2 the day suffix and 3 the expiry
		// error.
		messages = new String[] {"Register","Expiring","days\n","Trial expired"};
		display = Display.getDisplay(this);
		// A resumed MIDlet runs startApp again: the stores opened before are closed first.
		if (dataStore!=null)
		{
			dataStore.close();
			settings.close();
		}
		// Open Recordstore
		dataStore=new RecordStoreHelper(display);
		// If both stores fail to open, the settings message replaces this one, since error keeps
		// only the last failure.
		if (!dataStore.open())
		{
			error="Unable to open/create timelog recordstore";
			fail=true;
		}
		// Load settings
		settings=new SettingsStore();
		if (!settings.open())
		{
			error="Unable to open/create settings recordstore";
			fail=true;
		}
		// Settings are loaded even when open failed, and the key and day checks below read the
		// result.
		settings.load();
		// With no valid key the copy is on trial, and a negative day count fails startup even when
		// both stores opened.
		if (!settings.isValidKey(0))
		{
			if (settings.getDaysLeft() < 0)
			{
				error=messages[3];
				fail=true;
			}
		}
		if (!fail)
		{
			state="MainMenu";
			mainMenu = new List("Timelog", List.IMPLICIT, 
							new String[] {"Last record","New","View","Summary","Send/Save","Settings","Purge","About"},
							null);
			// Unregistered copies get a ninth entry at index 8, which the option==8 branch
			// handles.
			if (!settings.isValidKey(0)) 
				mainMenu.append(messages[0],null);
			mainMenu.addCommand(exitCommand);
			// Back on the main menu is treated like Exit further down.
			mainMenu.addCommand(backCommand);
			mainMenu.addCommand(selectCommand);
			mainMenu.setCommandListener(this);
			display.setCurrent(mainMenu);
		}
		else
		{
			state="Error";
			errorForm = new Form("Error");
			errorForm.append(error);
			errorForm.addCommand(exitCommand);
			// Register stays on the error form so a key can still be entered after the trial has
			// expired.
			errorForm.addCommand(registerCommand);
			errorForm.setCommandListener(this);
			display.setCurrent(errorForm);
		}
	}
	//
	// destroyApp: Closes the stores
	//
	protected void destroyApp(boolean unconditional) 
	{
		// Stores are closed only when called with true; every call in this class passes true.
		if (unconditional)
		{
			dataStore.close();
			settings.close();
		}
	}
	//
	// pauseApp: Pauses MIDlet
	//
	protected void pauseApp() 
	{
	}
	//
	// commandAction: Command handlers for MIDlet
	//
	public void commandAction(Command command, Displayable screen) 
	{
		if (reminder!=null)
		{
			// While a reminder is pending, the screen is cast to ConfirmForm, and a title equal to
			// the reminder title means this command is the answer to it.
			String title=((ConfirmForm)screen).getTitle();
			if (title.equals(messages[1]))
			{
				// It's friendly reminder
				reminder.commandAction(command,screen);
				reminder=null;
				destroyApp(true);
				notifyDestroyed();
				return;
			}
		}
		if (state=="SendMenu")
		{
			if (command == backCommand)
			{
				display.setCurrent(mainMenu);
				state="MainMenu";
				return;
			}
			// Both the implicit list selection and the Select command pick the highlighted entry.
			if ((command == List.SELECT_COMMAND) || (command == selectCommand)) {
				List selection=(List)screen;
				int option=selection.getSelectedIndex();
				if (option==0)
				{
					EmailForm emailForm = new EmailForm(display,sendMenu,dataStore,settings);
					state="SendMenu";
					emailForm.show();
					return;
				}
				else if (option==1)
				{
					try 
					{
						// Looking up the class by name checks that the optional API is on the
						// device, so the send screen is only created where it can run.
						Class.forName("javax.obex.ClientSession");
					} 
					catch (ClassNotFoundException e) 
					{
						Alert alert=new Alert("Error","This feature requires Obex API(JSR-82)",null,AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert);
						return;
					}
					
					IrSendScreen irSend = new IrSendScreen(display,sendMenu,dataStore,settings);
					state="SendMenu";
					irSend.show();
					return;
				}
				else if (option==2)
				{
					try 
					{
						Class.forName("javax.bluetooth.LocalDevice");
						Class.forName("javax.obex.ClientSession");
					} 
					catch (ClassNotFoundException e) 
					{
						Alert alert=new Alert("Error","This feature requires Bluetooth&Obex API(JSR-82)",null,AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert);
						return;
					}
					BluetoothSendScreen btSend = new BluetoothSendScreen(display,sendMenu,dataStore,settings);
					state="SendMenu";
					btSend.show();
					return;
				}
				else if (option==3)
				{
					try 
					{
						Class.forName("javax.microedition.io.file.FileConnection");
						Class.forName("javax.microedition.io.file.FileSystemRegistry");
					} 
					catch (ClassNotFoundException e) 
					{
						Alert alert=new Alert("Error","This feature requires Fileconnect API(JSR-75)",null,AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert);
						return;
					}
					state="SendMenu";
					SaveForm saveForm = new SaveForm(display,sendMenu,dataStore,settings);
					saveForm.show();
					return;
				}
			}
		}
		// There is no return here, but neither exit nor back matches the checks below, so nothing
		// else runs; a shown reminder keeps the app alive.
		if ((command == exitCommand) || (command == backCommand))
		{
			// Check expiry reminder
			if (!showExpiryReminder(display,settings))
			{
				destroyApp(true);
				notifyDestroyed();
			}
		}
		if (command == registerCommand)
		{
		    // The current screen is passed in so registration returns to whichever form issued the
		    // command.
		    RegisterScreen reg=new RegisterScreen(display,display.getCurrent(),settings);
		    reg.show();
			return;
		}
		if ((command == List.SELECT_COMMAND) || (command == selectCommand)) {
			List selection=(List)screen;
			int option=selection.getSelectedIndex();
			if (option==0)
			{
				RecordEditor editor;
				editor = new RecordEditor(display,mainMenu,dataStore,settings);
				// Last record and New use the same editor and differ only in the action code
				// passed.
				editor.runAction(3,0);
			}
			else if (option==1)
			{
				RecordEditor editor;
				editor = new RecordEditor(display,mainMenu,dataStore,settings);
				editor.runAction(1,0);
			}
			else if (option==2)
			{
				RecordListScreen listScreen;
				listScreen = new RecordListScreen(display,mainMenu,dataStore,settings);
				listScreen.show();
			}
			else if (option==3)
			{
				SummaryScreen summaryScreen;
				summaryScreen = new SummaryScreen(display,mainMenu,dataStore,settings);
				summaryScreen.show();
			}
			else if (option==4)
			{
				if (sendMenu==null)
				{
					sendMenu = new List("Send/Save", List.IMPLICIT, 
						new String[] {"Send Email","Send by Infrared","Send by Bluetooth","File Save"},null);
					sendMenu.addCommand(backCommand);
					sendMenu.addCommand(selectCommand);
					sendMenu.setCommandListener(this);
				}
				state="SendMenu";
				display.setCurrent(sendMenu);
			}
			else if (option==5)
			{
				SettingsScreen settingsScreen;
				settingsScreen = new SettingsScreen(display,mainMenu,settings);
				settingsScreen.show();
			}
			else if (option==6)
			{
				PurgeScreen purgeScreen;
				purgeScreen = new PurgeScreen(display,mainMenu,dataStore,settings);
				purgeScreen.show();
			}
			else if (option==7)
			{
				Display dpy=display;
				SettingsStore settings=this.settings;
				Alert alert=new Alert("About TimeLog");
				Image image=null;
				String info="";
				String[] about={"Registered copy\n","Expiring ","days\n"};
				alert.setTimeout(Alert.FOREVER);
				// Screens with more than two colors get a logo, the color one on color screens; if
				// loading fails the alert shows text only.
				if (dpy.numColors() > 2)
				{
					String path="/icons/logo2.png";
					if (dpy.isColor()) path="/icons/logoc.png";
					try
					{
						image = Image.createImage(path);
						alert.setImage(image);
					}
					catch(IOException ioe)
					{
					}
				}
				// Registered copies show a fixed line; trial copies show the remaining days, e.g.
				// "Expiring 12days".
				if (settings.isValidKey(0))
					info+=about[0];
				else
					info+=about[1]+settings.getDaysLeft()+about[2];
				info+="J2me TimeLog v2.0.3\n"+
				"Copyright (c) 2008 Sam Sample\n"+
				"http://apps.example/j2me/timelog\n";
				alert.setString(info);
				dpy.setCurrent(alert);
			}
			else if (option==8)
			{
			    RegisterScreen reg=new RegisterScreen(display,mainMenu,settings);
			    reg.show();
			}
		}
	}
	//
	// onDialogResult: called after dialog is displayed to user
	//
	public int onDialogResult(int optionID, ConfirmForm dialog)
	{
		// Always returns 1 and ignores both arguments; the reminder's answer is handled in
		// commandAction instead.
		return 1;
	}
	//
	// showExpiryReminder: Shows trial expiry reminder
	//
	private boolean showExpiryReminder(Display display, SettingsStore settings)
	{
		// Only these day counts trigger a reminder.
		int reminderDays[]={20,10,5,2,1};
		int limit=reminderDays.length;
		int idx=0;
		if (settings.isValidKey(0)) return false;
		int daysLeft=settings.getDaysLeft();
		// The state slot stores the last day count seen, and it is saved before the list check. This
		// limits a reminder to at most once per distinct day count.
		if (daysLeft == settings.getState()) return false;
		// Saving the count before the list check means a count such as 7, which is not listed,
		// still records that the exit was seen.
		settings.setState(daysLeft);
		settings.save(false);
		// Remind end user only on the listed days
		for(idx=0;idx<limit;idx++)
		{
			// With 10 days left, index 1 matches and the text becomes "Expiring10days\n"; with 7
			// no entry matches and the method returns false, so the caller exits.
			if (daysLeft==reminderDays[idx])
			{
				String numDays=settings.getDaysLeft()+messages[2];
				String info=messages[1]+numDays;
				reminder=null;
				// Its title is messages[1], the value commandAction compares against to end the
				// app.
				reminder = new ConfirmForm(display, errorForm,
						this, messages[1], info, 
						 1, true);
				reminder.setCommandListener(this);
				display.setCurrent(reminder);
				// True tells the caller not to exit yet, leaving the reminder on screen until the
				// user answers.
				return true;
			}
		}
		return false;
	}
}
