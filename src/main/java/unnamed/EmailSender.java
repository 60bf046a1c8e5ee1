/*
 * Sends the record store's contents as an e-mail through a plain SMTP connection on port 25. run
 * checks the mail server and the To and From addresses from the settings, and asks the EmailForm
 * controller for permission through beginSend. It then opens the socket, writes the whole SMTP
 * dialogue and a two-part MIME message whose second part is filled by RecordExporter, and reads
 * the server's replies until the connection ends. Every exit after beginSend calls endSend, and
 * the outcome is shown through the controller's showAlert or through an error alert that returns
 * to the controller's form.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import timelog.RecordStoreHelper;
import timelog.SettingsStore;

/**
 * Thread that mails the exported records over plain SMTP on port 25, to the server and addresses
 * kept in the settings.
 */
public final class EmailSender extends Thread
{

    private Display display;

    private EmailForm controller = null;

    private SettingsStore settings;

    private RecordStore store;

    /**
     * The connection and streams are fields so closeConnections can close whatever run managed to
     * open.
     */
    private StreamConnection connection = null;
    
    private InputStream input = null;
    
	private OutputStream output = null;

	
	/**
	 * Text shown to the user at the end of run; it is set to a success or failure message.
	 */
	private String result = "";


    public EmailSender (Display d, EmailForm c, SettingsStore s, RecordStoreHelper rs)
    {
        display = d;
        settings = s;
        controller = c;
        store = rs.getStore();    
    }
    
    
    /**
     * Closes input, output and connection in that order. An IOException from any of them stops the
     * rest and is shown as an error alert.
     */
    public void closeConnections()
    {
    	try
    	{
    	    if (input != null)
    		{
    	    	input.close();
    		}
    		
    		if (output != null)
    		{
    			output.close();
    		}
    		if (connection == null)
    		{
    			return;
    		}
    		connection.close();
    	} catch (IOException e)
    	{
    		showError(e.toString() + e.getMessage());
    	}
    	
    }

    public final void run ()
    {
        String to="";
        String fromAddress="";
        
        
               
        // The settings are reloaded so that values saved since the screen opened are used.
        this.settings.load();
        
	    String mailServer =	this.settings.getMailServer();
	    if (mailServer.length() == 0)
	    {
	    	showError("A valid smtp server is required. Check settings");	    
	    	return;
	    }   	
	    
	    to	=	this.settings.getToAddress();
	    // An address is accepted only with at least one character before its "@"; an index of 0 or
	    // -1 fails.
	    int atPos = to.indexOf("@");
	    if (to == null || to == "" || atPos <=0 )
	    {
	       showError("A valid To email address is required. Check settings");	    
	       return;
	    }
	    	
	    fromAddress	=	settings.getFromAddress();        
	    atPos = fromAddress.indexOf("@");
	    if (fromAddress == null || fromAddress == "" || atPos <=0)
	    {
	       showError("A valid From email address is required. Check settings");	    
	       return;
	    }
	    
	    // The text after the From address's "@" is the domain used in the HELO greeting. With one
	    // character before the "@", atPos is 1 and the domain starts at index 2.
	    String domain = fromAddress.substring(atPos+1);		
		
 							
	    String url = "socket://" + mailServer + ":25";
      
        // The send goes ahead only when the controller has no other send running. From here on,
        // every return path calls endSend.
        if (!controller.beginSend()) return;
        
     
       try
       {
    	   // Each kind of failure to open the socket ends the send and shows an error alert with a
    	   // hint matched to the exception.
    	   connection = (StreamConnection)
    	   Connector.open(url, Connector.READ_WRITE, true);
       } catch (IllegalArgumentException e)
       {
    	   controller.endSend();                
    	   showError("Unable to connect:\nInvalid URL syntax" + e.toString() + ":\n" +
    			   e.getMessage());
    	   return;
       } catch (javax.microedition.io.ConnectionNotFoundException e)
       {
    	   controller.endSend();
    	   showError("Unable to connect\nHint:\nCheck smtp server address\n" +
    			   e.toString() + ":\n" + e.getMessage());
    	   return;
       } catch (java.io.IOException e)
       {
    	   controller.endSend();
    	   showError("Unable to connect:\nHint:\nCheck smtp server address\n" +
    			   e.toString() + ":\n" + e.getMessage());
    	   return;
       } catch (Exception e)
       {
    	   controller.endSend();
    	   showError("Unable to connect:\n" + e.toString() + ":\n" + e.getMessage());
				
    	   return;
       }
       try
       {
    	   input = connection.openInputStream();
    	   output = connection.openOutputStream();
    	   
    	   StringBuffer buffer = new StringBuffer();
    	   
    	   final String crlf = "\r\n";
    	   String subject = "Timelog records";
		   
		   final String mime_pre_text =    "This is a multi-part message in MIME format.\r\n";
    	   final String mime_marker   = "--##_mime_separator_##" + crlf;
    	   final String content_type    = "Content-Type: text/plain; charset=us-ascii" + crlf;
    	   final String content_xfer_enc = "Content-Transfer-Encoding: 8bit" + crlf;
    	   
    	   // All commands and the message are written at once, without waiting for each reply; the
    	   // replies are read only after QUIT.
    	   output.write(("HELO " + domain + crlf).getBytes());
    	   output.write(("MAIL FROM:<" + fromAddress + ">" + crlf).getBytes());
    	   output.write(("RCPT TO:<" + to + ">" + crlf).getBytes());
    	   output.write("DATA\r\n".getBytes());
    	   output.write(("Date: " + new Date() + crlf).getBytes());
    	   output.write(("From: " + fromAddress + crlf).getBytes());
    	   output.write(("To: " + to + crlf).getBytes());
    	   output.write(("Subject: " + subject + crlf).getBytes());
    	   output.write("MIME-version: 1.0\r\n".getBytes());
    	   // The boundary parameter is the marker text without the leading dashes; each part then
    	   // starts with mime_marker.
    	   output.write("Content-Type: multipart/mixed; boundary=\"##_mime_separator_##\"".getBytes());
    	   output.write((crlf + crlf).getBytes());
    	   output.write(mime_pre_text.getBytes());
    	   
    	   
    	   
    	   output.write(mime_marker.getBytes());
    	   // First part: a short plain-text note. The extra crlf after its header gives the blank
    	   // line that ends the part's headers.
    	   output.write((content_type   + crlf).getBytes());
    	   output.write((crlf + "Time records from Timelog" + crlf).getBytes());
    
    	   // Second part: the exported records, written straight to the socket by RecordExporter.
    	   output.write(mime_marker.getBytes());
    	   output.write(content_type.getBytes());
    	   output.write(content_xfer_enc.getBytes());
    	   output.write(("Content-Description: timelog"+ crlf + crlf).getBytes());
    	   
    	   
	       RecordExporter.writeRecords(display, store,  output, settings, true);
	       // A line holding only a dot ends the DATA section.
	       output.write("\r\n.\r\n".getBytes());
	  
    	   output.write("QUIT\r\n".getBytes());
    	   output.flush();
    	   int c = 0;
    	   // Reads until the server closes the socket after QUIT. The transcript is appended to
    	   // a success only when the trace option is set, and always to a failure.
    	   while ((c = input.read()) != -1)
    	   {
    		   buffer.append((char)c);
    	   }

    	   while (input.read() != -1) ;
    	   result = "Email sent!\n";
    	   if (settings.isTraceSending())
    	       result += buffer.toString();
    	   // Each reply line starts with its code; a 4xx or 5xx reply means the mail was refused.
    	   String replies = "\n" + buffer.toString();
    	   // The newline added in front lets the first reply line be tested too. For example, a
    	   // transcript with a line starting 554 turns the result into a failure that shows all
    	   // replies.
    	   if (replies.indexOf("\n4") != -1 || replies.indexOf("\n5") != -1)
    	       result = "Failed:\n" + buffer.toString();
       
       
       }
       catch (Exception e) {
                result = "Failed:" + e.toString();
            }
            finally {
                // Runs on success and on any exception, so the controller is freed and the socket
                // closed before the result is shown.
                controller.endSend();
                closeConnections();
            }
            
      	controller.showAlert(result);
       
       
    }



	/**
	 * The alert stays until it is dismissed, and then returns to the controller's form rather than
	 * to the wait screen.
	 */
	private void showError(final String message)
    {
        final Alert alert = new Alert("Error", message, null, AlertType.ALARM);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, controller.getForm());
    }
}
