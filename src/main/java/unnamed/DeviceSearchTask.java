/*
 * Collects Bluetooth devices off the UI thread, then ends the callback's send state and either
 * lists the found names for selection or reports that none were found.
 */
package unnamed;

import java.util.Vector;

final class DeviceSearchTask implements Runnable {

	private BluetoothDiscovery discovery;
	private final boolean preknownonly;
	private final BluetoothDiscovery owner;
	
	DeviceSearchTask(BluetoothDiscovery discovery, boolean preknownonly, BluetoothDiscovery owner) {
		this.discovery = discovery;
		this.preknownonly = preknownonly;
		this.owner = owner;
	}
	
	public final void run() {
		
    	Vector friendlyNames = new Vector(10);
    	Vector addresses = new Vector(10);
		
		// collectDevices blocks until the inquiry finishes and fills both vectors in parallel; 0
		// means at least one device was added.
		int result = discovery.collectDevices(preknownonly, friendlyNames, addresses);
		
		BluetoothDiscovery.getCallback(discovery).endSend();

		if (result == 0) {
			DeviceListForm deviceListForm = new DeviceListForm(BluetoothDiscovery.getDisplay(discovery), BluetoothDiscovery.getCallback(discovery));
            deviceListForm.show(friendlyNames, addresses);
		}
		else {
    		// no devices found
			BluetoothDiscovery.getCallback(discovery).showError("No devices found");
    	}
		
	}
}
