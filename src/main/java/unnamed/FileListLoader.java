/*
 * Runnable that calls the browser's loadEntries on whichever thread runs it.
 */
package unnamed;

final class FileListLoader implements Runnable
{
    private FileBrowser browser;

    FileListLoader (FileBrowser browser)
    {
        this.browser = browser;
    }

    public final void run ()
    {
        browser.loadEntries();
    }
}
