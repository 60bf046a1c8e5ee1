/*
 * Sends exported records to a Bluetooth device over OBEX. A form holds the file name and the
 * chosen remote device, and a shared progress form is shown while a search or send runs. The
 * integer state allows one action at a time: the search command sets it to 1, the send command
 * sets it to 2 while the device's OBEX push service is looked up, and beginSend sets it to 3;
 * endSend returns it to 0. BluetoothDiscovery and ObexSender both receive this screen, whose
 * public methods update the chosen device, the status line and the alerts.
 */
package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import timelog.RecordStoreHelper;
import timelog.Screen;
import timelog.SettingsStore;

public final class BluetoothSendScreen extends Screen implements SendListener,  CommandListener
{
	private Form form;
	private SettingsStore settings;

	private ObexSender sender;
	private ProgressForm waitScreen = null;
	private RecordStoreHelper storage;
	private BluetoothDiscovery discovery;
	private String deviceName = null;
	private String deviceAddress = null;
	private String fileName = null;
	/**
	 * Work in progress: 0 none, 1 device search, 2 service search for the chosen device, 3
	 * sending. The Back command on the wait screen uses it to pick what to cancel.
	 */
	private int state;
	private static final Command knownDeviceCommand =
        new Command("Known device", Command.SCREEN, 1);
    private static final Command searchCommand =
        new Command("Search device", Command.SCREEN, 1);
    private static final Command sendCommand =
         new Command("Send", Command.SCREEN, 3);
    private static final Command setDefaultCommand =
         new Command("Set default", Command.SCREEN, 4);
    private static final Command backCommand =
         new Command("Back", Command.BACK, 5);

    private static final Command backWaitCommand =
    new Command("Back", Command.BACK, 3);

    
    
    
    

      
    public BluetoothSendScreen (Display d, Displayable predecessor, RecordStoreHelper rs, SettingsStore s)
    {
        super(d, predecessor);
        storage = rs;
        settings = s;
    }
    
     /**
      * Moves the screen into the sending state 3 only from idle. If any search or send is running,
      * an info alert is shown and false is returned, so the caller does not start a second
      * transfer.
      */
     public synchronized boolean beginSend ()
    {
        if (state != 0)
        {
            	final Alert alert = 
                    new Alert("Process running...", 
                          "A send process is already running", null, AlertType.INFO);
            
                display.setCurrent(alert);
                return false;
        }
        state = 3;
        return true;
    }
  
      
    /**
     * Same check as beginSend, but sets the state given by the command: 1 for a search, or 2 for
     * the service lookup before a send.
     */
    private synchronized boolean  tryBegin(final int what)
    {
        if (state != 0)
        {
            	final Alert alert = 
                    new Alert("Process running...", 
                          "A send/search process is already running", null, AlertType.INFO);
            
                display.setCurrent(alert);
                return false;
        }
        state = what;
        return true;
    }
    
    public synchronized void endSend ()
    {
        state = 0;
    }

   
    /**
     * Creates the discovery helper first; when the Bluetooth stack cannot start, an error alert is
     * shown and 1 is returned without building the form. The item order matters: the file name
     * field is item 0 and the device item is item 1, and commandAction and setRemoteDevice fetch
     * them by index.
     */
    public final int show ()
    {
    	try
    	{
            discovery = new BluetoothDiscovery(display, this);
    	}
    	catch (final BluetoothStateException bse)
    	{
         final String msg = "Failed to start Bluetooth System\nBluetoothStateException: " +
             						bse.getMessage();
    		 final Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
    		 display.setCurrent(alert);
    		 return 1;
    	}
     	form = new Form("Bluetooth send");
         
     	final TextField fname = new TextField("Filename", settings.getFileName(), 40, TextField.ANY);
		form.append(fname);

		final StringItem device = new StringItem("Remote device", "");
        form.append(device);

        form.addCommand(knownDeviceCommand);
        form.addCommand(searchCommand);
        form.addCommand(sendCommand);
        form.addCommand(setDefaultCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        
        // One progress form serves both searching and sending. Its Back command is told apart from
        // the form's Back by comparing the displayable as well.
        waitScreen  = new ProgressForm("Connecting to Receiver....");
        
        waitScreen.addCommand(backWaitCommand);

        waitScreen.setCommandListener(this);

        display.setCurrent(form);

        return 0;
    }
    
    
    /**
     * Closes any open OBEX connection of the last sender before leaving, and drops the form.
     */
    public final int goBack ()
    {
    	
    	if (sender != null)
        {
            sender.closeConnections();
        }
        form = null;
        
        super.goBack();
        return 0;
    }
    

    /**
     * Commands are checked in a chain of independent ifs; each command object matches at most one
     * branch.
     */
    public final void commandAction (Command c, Displayable s)
    {
    	
         if (c == backCommand && s.equals(form))
             goBack();
        
        
         if (c == backWaitCommand && s.equals(waitScreen))
         {
        	 // While sending, the sender's connections are closed and the form returns. In the two
        	 // search states, the running inquiry or service search is cancelled and the state
        	 // goes back to 0.
        	 if (state == 3)
        	 {
        	   sender.closeConnections();
        	   display.setCurrent(form);
        	 }
        	 
        	 if (state == 1)
        	 {
        	   discovery.cancelInquiry();
        	   endSend();
        	   display.setCurrent(form);
        	 }
        	 
        	 if (state == 2)
        	 {
        	   discovery.cancelServiceSearch();
        	   endSend();
        	   display.setCurrent(form);
        	 }
             	 
         }
         
         if (c == knownDeviceCommand)
         {
        	 // Asks discovery to search with true as its argument. Unlike the search command, this
        	 // neither checks nor changes the state and shows no wait screen.
        	 discovery.startSearch(true);
         }
         
         if (c == searchCommand)
         {  
        	 if (!tryBegin(1)) return;
             showStatus("Searching...");
             display.setCurrent(waitScreen);
        	 discovery.startSearch(false);
         }
         
         if (c == sendCommand)
         {
        	 // The file name is read now and kept in the field, so startSending can use it once
        	 // the OBEX URL of the device is known.
        	 TextField fname = (TextField)form.get(0);
        	 fileName = fname.getString();
        	 if (fileName.equals(""))
        	 {
        		 Alert alert = new Alert("Specify filename",
        				                               "Pls set a filename", 
        				                               null, 
        				                               AlertType.ERROR);
        		 display.setCurrent(alert);
        		 return;
        	 }
        	 
        	 // Both values are set only by setRemoteDevice; until it has run, no send can start.
        	 if ( (deviceName == null) || ( deviceAddress == null) )
        	 {
        		 Alert alert = new Alert("Specify device",
        				                               "Pls select a device", 
        				                               null, 
        				                               AlertType.ERROR);
        		 display.setCurrent(alert);
        		 return;
        	 }
        	 // State 2 covers the lookup of the OBEX push service on the stored device address.
        	 if (!tryBegin(2)) return;
                           	
        	 showStatus("Checking OBEX push...");
        	 display.setCurrent(waitScreen);
        	 discovery.connectToDevice(deviceAddress);
        	 
             
         }
         
         if (c == setDefaultCommand)
         {
        	 // Stores the current field text as the default name and saves the settings; an empty
        	 // name is stored too.
        	 TextField fname = (TextField)form.get(0);
     		 String fileName = fname.getString();
     		 settings.setFileName(fileName);
        	 settings.save(true);
         }
         
       
         
    }

	/**
	 * Builds the sender from the stored file name and the given OBEX URL and starts it, keeping
	 * the wait screen current while it connects.
	 */
	public void startSending(final String obexUrl)
	{
		sender = new ObexSender(display, this, storage, fileName , obexUrl, settings);
        display.setCurrent(waitScreen);	
        sender.start();
	}

	/**
	 * Keeps the name and address for the send command and shows the name in the form's device
	 * item, item 1. The form must already exist, so show has to have run first.
	 */
	public void setRemoteDevice(final String deviceName, final String deviceAddress)
	{
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		final StringItem device = (StringItem)form.get(1);
		device.setText(deviceName);
	}

	public void showStatus(final String message)
	{
		waitScreen.setStatus(message);
	}


	public Displayable getForm()
	{
		return form;
	}


	/**
	 * The alert has no type and no timeout, so it stays until the user dismisses it; the display
	 * then returns to the screen that was current before it.
	 */
	public void showMessage(final String message)
	{
		final Alert a = new Alert("Alert", message, null, null);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
	}


	public void showError(final String message)
	{
		final Alert a = new Alert("Alert", message, null, null);
        a.setTimeout(Alert.FOREVER);
        // The form, then the alert, in turn after the wait screen: MicroEmulator would make an
        // alert with a next screen current at once, before a wait screen still on its way.
        display.setCurrent(form);
        display.setCurrent(a);
	}
 
    
    
}
