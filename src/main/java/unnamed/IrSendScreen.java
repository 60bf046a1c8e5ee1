/*
 * Sends exported records over infrared. A form takes the file name, and the send command starts an
 * ObexSender on the IrDA discovery URL while a progress form is shown. A synchronized flag, set by
 * beginSend and cleared by endSend, allows one transfer at a time. Back on the progress form
 * closes the sender's connections and returns to the form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import timelog.RecordStoreHelper;
import timelog.Screen;
import timelog.SettingsStore;

public final class IrSendScreen extends Screen implements SendListener,  CommandListener
{
	private Form form;
	private SettingsStore settings;

	private ObexSender sender;
	/**
	 * True between beginSend and endSend.
	 */
	private boolean sending = false;
	private ProgressForm waitScreen = null;
	private RecordStoreHelper storage;
	
	private static final Command sendCommand =
         new Command("Send", Command.SCREEN, 1);
    private static final Command setDefaultCommand =
         new Command("Set default", Command.SCREEN, 2);
    private static final Command backCommand =
         new Command("Back", Command.BACK, 3);

    private static final Command backWaitCommand =
    new Command("Back", Command.BACK, 3);

    
    
    
    

      
    public IrSendScreen (Display d, Displayable predecessor, RecordStoreHelper rs, SettingsStore s)
    {
        super(d, predecessor);
        storage = rs;
        settings = s;
    }
    
     /**
      * Refuses with an info alert and returns false when a send is already running; otherwise
      * marks one as running.
      */
     public synchronized boolean beginSend ()
    {
        if (sending)
        {
            	final Alert alert = 
                    new Alert("Send process running...", 
                          "A send process is already running", null, AlertType.INFO);
            
                display.setCurrent(alert);
                return false;
        }
        sending = true;
        return true;
    }
    
    public synchronized void endSend ()
    {
        sending = false;
    }

   
    /**
     * The file name field is the form's only item, and the commands read it back as item 0.
     */
    public final int show ()
    {
    	form = new Form("Infrared send");
        
    	final TextField fname = new TextField("Filename", settings.getFileName(), 40, TextField.ANY);
    	form.append(fname);

    	form.addCommand(sendCommand);
        form.addCommand(setDefaultCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        
        waitScreen  = new ProgressForm("Connecting to Receiver....");
        
        waitScreen.addCommand(backWaitCommand);

        waitScreen.setCommandListener(this);

        display.setCurrent(form);

        return 0;
    }
    
    
    /**
     * Closes the last sender's connections, if a sender was made, before returning to the previous
     * screen.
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
    

    public final void commandAction (Command c, Displayable s)
    {
    	
         if (c == backCommand && s.equals(form))
             goBack();
         
         // The wait screen becomes current only right after a sender is created, so sender is set
         // whenever this Back can be pressed.
         if (c == backWaitCommand && s.equals(waitScreen))
         {
        	 sender.closeConnections();
        	 display.setCurrent(form);
         }
         
         if (c == sendCommand)
         {
        	 TextField fname = (TextField)form.get(0);
     		 String fileName = fname.getString();
        	 if (fileName.equals(""))
        	 {
        		 Alert alert = new Alert("Specify filename",
        				                               "Pls set a filename", 
        				                               null, 
        				                               AlertType.ERROR);
        		 display.setCurrent(alert);
        		 return;
        	 } 
                               	
        	 // A new sender is made for each send and started at once, while this screen shows the
        	 // wait form.
        	 sender = new ObexSender(display, this, storage, fileName , "irdaobex://discover", settings);
             display.setCurrent(waitScreen);  
             sender.start();
         }
         
         // Saves the field text as the default name, even when it is empty.
         if (c == setDefaultCommand)
         {
        	 TextField fname = (TextField)form.get(0);
     		 String fileName = fname.getString();
     		 settings.setFileName(fileName);
        	 settings.save(true);
         }
         
       
         
    }



	public void showStatus(String message)
	{
		waitScreen.setStatus(message);
	}



	public void showError(String message)
	{
		final Alert a = new Alert("Alert", message, null, null);
        a.setTimeout(Alert.FOREVER);
        // The form, then the alert, in turn after the wait screen: MicroEmulator would make an
        // alert with a next screen current at once, before a wait screen still on its way.
        display.setCurrent(form);
        display.setCurrent(a);
	}
    
    
}
