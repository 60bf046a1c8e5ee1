package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Display;

/**
 *	Bluetooth searching class	
 *
 *	Handles bluetooth discovery and local device setup.
 *
 */
public final class BluetoothDiscovery implements DiscoveryListener {
    // keeps track of all the devices found during an inquiry
    private Vector devices;
    
    // If non-zero, this will be the transaction ID for the service search
    private int searchId;

    // Set to true when searching for services
    private boolean searching = false;

    // Set to true while an inquiry runs
    private boolean inquiring = false;

    // The record of a Push service, if discovered
    private ServiceRecord service;
    
    // Agent used for device inquiry and service search
    private DiscoveryAgent agent;
    
    private Display display;
    
    private BluetoothSendScreen callback;
    
    public BluetoothDiscovery(Display display, BluetoothSendScreen callback) throws BluetoothStateException {
    	
    	this.display = display;
    	this.callback = callback;
    		
        // Get local device parameters
		LocalDevice localDevice = LocalDevice.getLocalDevice();
			
        // Get our discovery agent
        agent = localDevice.getDiscoveryAgent();
        
		// A searchId of 0 means there is no service search to cancel.
		searchId = 0;
		service = null;
		devices = new Vector();
    }

    /**
     * Only devices in the devices vector can match the address.
     */
    public final boolean connectToDevice(String address) {
    	// iterate collected devices
    	boolean found = false;
    	RemoteDevice target = null;
		Enumeration deviceEnum = devices.elements();
		while (deviceEnum.hasMoreElements()) {
			target = (RemoteDevice) deviceEnum.nextElement();
			
			// compare bluetooth addresses
			if (target.getBluetoothAddress().equals(address)) {
				found = true;
				break;
			}
		}
    	
    	if (found) {
        	// search for an obex push services on the device
    		// Cleared so that searchObexService reports only the result of this search.
    		service = null;
    		Thread t = new Thread (new ObexPushTask(this, target));
    		t.start();
    	}

    	// Always false. The outcome arrives later through ObexPushTask and the callback screen.
    	return false;
    }
    
    public final String getConnectionUrl() {
    	// create the URL that will be used by the client to connect
        return service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }
    
    public final boolean searchObexService(RemoteDevice target) {
    	
    	// array of UUIDs to search for
        UUID[] uuids = new UUID[2];
        uuids[0] = new UUID(  3L); // RFCOMM protocol
        uuids[1] = new UUID(0x1105); // OBEX Object Push service

        searchId = 0;
        
        try {
        	// search for obex push services and see if there is one
        	// available from the selected device
            searching = true;
            // searching is set before the search starts, so serviceSearchCompleted can clear it
            // and release the wait loop below.
            searchId = agent.searchServices(null, uuids, target, this);
        } catch (BluetoothStateException e) {
        	// No search started, so nothing will clear the flag.
        	searching = false;
        	callback.showMessage("Failure:" + e.toString());
        }
        
        // search for services is asynchronous, so wait for it to finish; the flag is tested
        // under the lock that serviceSearchCompleted notifies with, so no wake-up is lost
        synchronized (this) {
            while (searching) {
                try {
                    this.wait();
                } catch (Exception e) {
                }
            }
        }

        // did we find an obex service
        return service != null;
    }

    public final void startSearch(boolean preknownonly) {
    	new Thread (new DeviceSearchTask(this, preknownonly, this)).start();
    }
    
    public final int collectDevices(boolean useKnownonly, Vector friendlyNames, Vector addresses) {
        RemoteDevice remotedevices[] = null;
        
    	// Known-only mode runs no inquiry. It merges cached and pre-known devices, returning 0 if
    	// any name was collected and -1 otherwise.
    	if (useKnownonly) {
    		// show a list of devices which connection has already been established
            devices.removeAllElements();
            
            // try to get the cached devices from the agent
            remotedevices = agent.retrieveDevices(DiscoveryAgent.CACHED);
            
            if (remotedevices != null) {
            	addDevices(remotedevices, friendlyNames, addresses, true);
            }
            
            remotedevices = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
            if (remotedevices != null) {
            	addDevices(remotedevices, friendlyNames, addresses, true);
            }

        	if (friendlyNames.size() > 0) {
        		return 0;
        	}
        	
            return -1;
    	}

    	try {
            // start an inquiry for all the local devices
        	devices.removeAllElements();
        	// The inquiry runs asynchronously: deviceDiscovered fills devices, and
        	// inquiryCompleted clears inquiring and its notifyAll releases the wait below.
        	inquiring = true;
        	agent.startInquiry(DiscoveryAgent.GIAC, this);
            
            synchronized (this) {
                // wait for inquiry to complete
                while (inquiring) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (BluetoothStateException e) {
        	callback.showMessage("Unable to find devices to search");
        }
        
        // we have a list of devices now, get their names
        if (devices.size() > 0) {
            // found some devices, so create an array and populate with them
            remotedevices = new RemoteDevice[devices.size()];
            devices.copyInto(remotedevices);
            
            // false: these devices are already in the vector from the inquiry, so they are not
            // added twice.
            addDevices(remotedevices, friendlyNames, addresses, false);
            
        	return 0;
        }

    	return -1;
    }
    
    /**
     * Skips any address already present. When keepDevices is true it also records the RemoteDevice,
     * so connectToDevice can find it later. Always returns 0.
     */
    private int addDevices(RemoteDevice[] remotedevices, Vector friendlyNames, Vector addresses, boolean keepDevices) {
        // go through the remote devices and add them to the string array so they can
        // be displayed to the user
        for (int index = 0; index < remotedevices.length; index++) {
            String name = null;

        	try {
            	// false uses the cached name without asking the remote device. On IOException the
            	// name stays null and the address is used instead.
            	name = remotedevices[index].getFriendlyName(false);
            }
            catch (IOException derror) {}

        	String address = remotedevices[index].getBluetoothAddress();
        	
        	if ((name == null) || (name.length() == 0)) {
        		// unresolved friendly name, use address instead
        		name = address;
        	}
        	
        	if (!(addresses.contains(address))) {
    			// Both vectors grow together, keeping the index alignment DeviceListForm depends
    			// on.
    			addresses.addElement(new String(address));
    			friendlyNames.addElement(new String(name));
    			if (keepDevices)
    				this.devices.addElement(remotedevices[index]);
        	}
        }
        return 0;
    }

    //
    // Methods to do the device/service resolution
    //
    
    /**
     * This is used to cancel the async inquiry of devices
     */
    public final void cancelInquiry() {
        agent.cancelInquiry(this);
    }

    /**
     * This is used to cancel the async search for services
     */
    public final void cancelServiceSearch() {
        agent.cancelServiceSearch(searchId);
    }

    /**
     * Implement the DiscoveryListener::deviceDiscovered method.
     *
     * Called for each device as it is found during an inquiry.
     *
     */
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    	// add the device to the vector
        devices.addElement(btDevice);
    }
    
    /**
     * Implement the DiscoveryListener::serviceSearchCompleted method.
     *
     * After service search completes this is called to notifiy the waiting
     * thread that it is done.
     *
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
    	// Cleared before notifyAll so the woken thread sees searching as false and leaves its
    	// loop.
    	searchId = 0; // done, nothing anymore to cancel
    	searching = false;
        
    	synchronized(this) {
			this.notifyAll();
		}
    	
    }

    /**
     * Implement the DiscoveryListener::servicesDiscovered method.
     *
     * Called during a service search for each service found.
     * We'll pick up the first OBEX push service record we receive.
     *
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] resultRecords) {
        // Only the first record of the first batch is kept. Later results are ignored.
        if (service == null) {
        	
        	// use the first record we get
            service = resultRecords[0];
            
            // cancel the search
            searching = false;
            // searching is already false, so the waiting loop ends on its next wake-up.
            agent.cancelServiceSearch(searchId);
        }
    }
    
    public final void inquiryCompleted(int arg0) {
		// notify waiting threads
		synchronized(this) {
			inquiring = false;
			try {
				this.notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the callback screen of the given discovery instance
	 */
	static BluetoothSendScreen getCallback(BluetoothDiscovery bluetoothDiscovery) {
		// Static accessors let the task classes in this package reach the callback and display.
		return bluetoothDiscovery.callback;
	}

	/**
	 * Returns the display of the given discovery instance
	 */
	static Display getDisplay(BluetoothDiscovery bluetoothDiscovery) {
		return bluetoothDiscovery.display;
	}
}
