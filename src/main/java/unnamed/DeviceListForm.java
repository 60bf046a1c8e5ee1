package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import timelog.Screen;

/**
 *	Device listing form
 *
 *	This client seeks/shows bluetooth devices to be selected.
 */
public final class DeviceListForm extends Screen implements CommandListener {
	private static final String[] ENTITY = new String[]{"Select Device"};
	private final static Command backCommand			= new Command("Back", Command.BACK, 1);
	private final static Command selectCommand			= new Command("Select", Command.SCREEN, 1);

	private List deviceList;
	private BluetoothSendScreen listener;
	private Vector addresses;
	
	public DeviceListForm(Display display, BluetoothSendScreen listener) {
		super(display, listener.getForm());
		this.listener = listener;
	}

	/**
	 * friendlyNames and addresses are parallel: list entry i must belong to the address at index i,
	 * because commandAction looks up the address by the selected index.
	 */
	public final int show(Vector friendlyNames, Vector addresses) {
		super.show();
		
		this.addresses = addresses;
		
		// In an IMPLICIT list, picking an item fires List.SELECT_COMMAND, which is handled the
		// same as Select.
		this.deviceList = new List(ENTITY[0], List.IMPLICIT);
				
		deviceList.addCommand(backCommand);
		deviceList.addCommand(selectCommand);
		deviceList.setCommandListener(this);
		
		Enumeration enumer = friendlyNames.elements();
		while (enumer.hasMoreElements()) {
			String friendlyName = (String) enumer.nextElement();
			
			this.deviceList.append(friendlyName, null);
		}

		display.setCurrent(this.deviceList);
		return 0;
	}

	public final int goBack() {
		this.deviceList = null;
		super.goBack();

		return 0;
	}
	
	/**
	 * Command handler for command events
	 * 
	 * Command handler for command events, implements back and device selection handling.
	 * 
	 * @param event
	 * 			 The event specifier
	 * @param displayable
	 * 			 The entity that generated the event
	 */
	public final void commandAction(Command event, Displayable displayable) {
		
		if (event == backCommand) {
			goBack();
			return;
		}
		
		if (event == selectCommand || event == List.SELECT_COMMAND) {
			
			int index = deviceList.getSelectedIndex();
			
			String friendlyName = deviceList.getString(index);
			// The same index is used in both vectors, which relies on their alignment.
			String address = (String) addresses.elementAt(index);

			listener.setRemoteDevice(friendlyName, address);
			
			goBack();
		}
		
	}
}
