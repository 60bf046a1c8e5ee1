package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Display;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

import timelog.RecordStoreHelper;
import timelog.SettingsStore;

/**
 *	Obex Client
 *
 *	This client sends the records as a text file to the given target url. 
 */
public final class ObexSender extends Thread {
	
	/**
	 * Callback used to notify clients
	 */
	private SendListener callback;
	private RecordStoreHelper store;
	private SettingsStore settings;

	/**
	 * Result of last transaction
	 */
	private String result = "";
	
	/**
	 * Used to operate obex.
	 * Reset after use.
	 */
	private ClientSession session = null;
	
	/**
	 * Connection URL of the target device.
	 */
	private String url;
	
	/**
	 * Filename we are attempting to send.
	 */
	private String name;
	
	/**
	 * Used to send operations.
	 */
	private Operation operation = null;
	
	/**
	 * Set during the execution of a push.
	 */
	private OutputStream outputStream = null;
	
	/**
	 * Display used to draw and maintain the visual user interface.
	 */
	private Display display;

	public ObexSender(Display display, SendListener callback, RecordStoreHelper store, String name, String url, SettingsStore settings) {
		this.callback = callback;
		this.display = display;
		this.store = store;
		this.name = name;
		this.url = url;
		this.settings = settings;
	}
	
	public final void run() {
        HeaderSet replyHeaders = null;

        // If another send is running, return before anything is opened. After a true result, the
        // finally block always calls endSend.
        if (!callback.beginSend()) return; // already running

        try {
            // connect to the device
         	callback.showStatus("Connecting....");
            
            session = (ClientSession)Connector.open(url);

            replyHeaders = session.connect(null);
            
        	// Returning here still runs the finally block, but the listener gets no result
        	// message.
        	if (replyHeaders.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
        		
        		closeConnections();
        		callback.showError("Request Failed");
        		return;
        	}
        		
            callback.showStatus("Computing filelength....");

			// Must equal the bytes writeRecords produces below, because it is sent as the OBEX
			// LENGTH header.
			int fileLength = RecordExporter.measureRecords(display, store.getStore(), settings, true);
			
			// -1 covers every record store error. The finally block still releases the send and
			// closes the session.
			if (fileLength == -1)
				return;
			
            callback.showStatus("Connected..... ");

            HeaderSet headers = session.createHeaderSet();
            
            // The javax.obex API expects the LENGTH header value as a Long.
            headers.setHeader(HeaderSet.LENGTH, new Long(fileLength));
            headers.setHeader(HeaderSet.TYPE, "text/plain");
            headers.setHeader(HeaderSet.NAME, name);
            
            operation = session.put(headers);
            outputStream = operation.openOutputStream();
            
            callback.showStatus("Sending Message..... ");
			
            // A failed export (non-zero) or a push that the receiver does not answer with OK is no
            // send. Closing the stream sends the rest of the records; getResponseCode then ends the
            // push and reads the answer.
            if (RecordExporter.writeRecords(display, store.getStore(), outputStream, settings, true) != 0) {
                this.result = "Failure writing records";
            } else {
                outputStream.close();
                if (operation.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
                    this.result = "Request Failed";
                } else {
                    this.result = "Records sent!";
                }
            }
		}
		catch (Exception e) {
			this.result = "Failure:" + e.toString();
		} finally {
			callback.endSend();

			closeConnections();
		}
		
		// Reached after success or after any exception, and shows whichever text is in result.
		callback.showError(this.result);
	}

	/**
	 *  Closes connection to given peer.
	 *
	 */
	public final void closeConnections() {

		// The stream is closed before the operation that opened it, then the session.
		try {
			if (outputStream != null)
				outputStream.close();
			if (operation != null)
				operation.close();
		} catch(IOException ioe) {
			this.result = "Failure closing connections:" + ioe.toString();
			// The operation is still closed when closing the stream failed.
			try {
				if (operation != null)
					operation.close();
			} catch(IOException e) {
			}
			outputStream = null;
			operation = null;
		}

		if (session != null) {
			try {
				// disconnect ends the OBEX session before close releases the connection.
				session.disconnect(null);
				session.close();
			} catch(IOException ioe) {
				this.result = "Failure closing connection:" + ioe.toString();
			}
			session = null;
		}
	}

}
