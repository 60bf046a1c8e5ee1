package unnamed;

import javax.bluetooth.RemoteDevice;

final class ObexPushTask implements Runnable {

	private BluetoothDiscovery owner;
	private final RemoteDevice conndev;
	
	ObexPushTask(BluetoothDiscovery owner, RemoteDevice conndev) {
		this.owner = owner;
		this.conndev = conndev;
	}
	
	/**
	 * Runs on its own thread because searchObexService blocks until the service search ends.
	 */
	public final void run() {
		
		// search for an obex push services on the device
		if (owner.searchObexService(conndev)) {
			// Push url to caller for further processing
			
			BluetoothDiscovery.getCallback(owner).endSend();
			// The guard is released first, so sending that calls beginSend can take it.
			BluetoothDiscovery.getCallback(owner).startSending(owner.getConnectionUrl());
			
			// finished now
		} else {
			BluetoothDiscovery.getCallback(owner).endSend();
			
			BluetoothDiscovery.getCallback(owner).showError("No OBEX push services found");
		}
		
	}
}
