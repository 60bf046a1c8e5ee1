package timelog;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base of every screen: keeps the display and the screen that was current before it, which
 * goBack makes current again.
 */
public abstract class Screen {
    /** display */
    protected Display display;
    /** parent screen */
    private Displayable parent;

    /**
     * Constructor.
     * @param display display
     * @param parent parent for this screen
     */
    public Screen(Display display, Displayable parent) {
        this.display = display;
        this.parent = parent;
    }

    /**
     * Shows screen. Subclasses build and show their own displayable.
     */
    public int show() {
        return 0;
    }

    /**
     * Returns to the parent screen.
     */
    public int goBack() {
        display.setCurrent(parent);
        return 0;
    }
}
