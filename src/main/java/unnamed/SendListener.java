package unnamed;

/**
 *	File send listener
 *
 *	Interface implementation for timelog sending clients.
 *
 */
public interface SendListener {
	
	/*
	 * Output a status message
	 * @param message The message text
	 */
	public void showStatus(String message);
	
	/**
	 * Output an error message
	 * @param message The message text
	 */
	public void showError(String message);
	
	/**
	 * Paired with endSend: a true result marks a send as running until endSend is called.
	 */
	public boolean beginSend();
	
	public void endSend();
}
