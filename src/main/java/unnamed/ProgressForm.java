package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 *	Progress display
 *
 *	Displays progress gauge, notify user about long running processes.
 */
public final class ProgressForm extends Form {
	private Gauge progressGauge;
	
	//Constructor. The given status is used as the gauge label.
	ProgressForm(String status) {
		super("Info:");
		
		// An indefinite range with CONTINUOUS_RUNNING animates without a known end. setStatus
		// changes only this label.
		progressGauge = new Gauge(status, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		this.append(progressGauge);
	}
	
	/**
	 * Sets the status text
	 * 
	 * @param text The status text to display
	 */
	public final void setStatus(String text) {
		progressGauge.setLabel(text);
	}
	
}
