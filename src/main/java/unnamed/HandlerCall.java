package unnamed;

/**
 * Carries a path and backup flag to SaveForm.saveFile, so it can run on another thread.
 */
final class HandlerCall implements Runnable
{
    private SaveForm handler;
    private final String path;
    private final boolean backup;

    HandlerCall (final SaveForm handler, final String path, final boolean backup)
    {
        this.handler = handler;
        this.path = path;
        this.backup = backup;
    }

    public final void run ()
    {
        handler.saveFile(path, backup);
    }
}
