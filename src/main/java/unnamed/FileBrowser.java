/*
 * Lets the user walk the device file system through FileConnection and pick a file or folder path
 * for a SaveForm. A stack of directory paths tracks the position: it is empty at the list of
 * roots, and otherwise its top equals currentPath. Each change of directory starts a
 * FileListLoader thread that calls loadEntries, which builds a new List with a ".." entry, folder
 * and file icons, and this screen's commands. show restores the last folder from the settings, and
 * goBack writes the current folder back.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import timelog.Screen;
import timelog.SettingsStore;

public final class FileBrowser extends Screen implements CommandListener
{
    /**
     * Rebuilt by every loadEntries call, and null after leaving.
     */
    private List list = null;
    private String currentPath;
    private SaveForm handler;
    /**
     * Holds each opened directory path, for example "E:/" under "E:/Music/"; popping the top gives
     * the parent.
     */
    private Stack pathStack;
    private SettingsStore settings;
    /**
     * Both icons are null when their resource cannot be loaded, and entries are then appended
     * without an image.
     */
    private Image fileIcon;
    private Image dirIcon;
    private Command selectCommand =
            new Command("Select", Command.SCREEN, 1);
    private Command selectFolderCommand =
            new Command("Select folder", Command.SCREEN, 2);
            
      private Command selectCurDirCommand =
            new Command("Select cur dir", Command.SCREEN, 3);
            
    private Command cancelCommand =
            new Command("Cancel", Command.BACK, 4);

    public FileBrowser (Display display, Displayable pred,
                        SettingsStore s, SaveForm h)
    {
        super(display, pred);
        settings = s;
        handler = h;
        currentPath = "";
        pathStack = new Stack();
        try
        {
            dirIcon  = Image.createImage("/icons/dir.png");
        }
        catch (IOException ioe)
        {
            dirIcon = null;
        }
        
        try
        {
            fileIcon  = Image.createImage("/icons/file.png");
        }
        catch (IOException ioe)
        {
            fileIcon = null;
        }
        
    }

    public final int show ()
    {
        // The settings keep the last browsed directory. Only a value ending in
        // "/" is taken as a directory; anything else starts browsing at the roots.
        currentPath = settings.getBrowseFolder();
        if (currentPath.endsWith("/") == false)
        {
            currentPath = "";
        }
        // Worked example for "E:/Music/": the "/" at index 2 pushes "E:/", the one at index 8
        // pushes "E:/Music/", and i reaches 9, which ends the loop. Because the path ends in "/",
        // indexOf always finds one while i is in range.
        final int len = currentPath.length();
        int i = 0;
        
        // rebuild the stack of parent directories from the stored path
        while (i < len)
        {
            final int j = currentPath.indexOf('/', i);
            // A leading "/" is passed over; the next search starts after it.
            if (j > 0)
            {
                final String name = currentPath.substring(0, j + 1);
                pathStack.push(new String(name));
            }
            i = j + 1;
        }

        reloadDirectory();
        return 0;
    }

    /**
     * The folder being shown is saved as the next start folder, and the settings are written only
     * when it changed.
     */
    public final int goBack ()
    {
        list = null;
        if (!settings.getBrowseFolder().equals(currentPath))
        {
            settings.setBrowseFolder(currentPath);
            settings.save(true);
        }
        super.goBack();
        return 0;
    }
    
     /**
      * Leaves without saving the current folder; used by Cancel and after load errors.
      */
     private int cancelBrowse()
     {
        list = null;
        super.goBack();
        return 0;
     }

    public final void commandAction (Command c, Displayable s)
    {
        // The command's displayable is the list built by loadEntries, so the selected entry is
        // read before the command is known.
        final List l = (List)s;
        final int i = l.getSelectedIndex();
        final String name = l.getString(i);
        
           
        if (c == selectCommand || c == List.SELECT_COMMAND)
        {
            // Going up drops the top path; an empty stack means the roots are listed next.
            if (name.equals(".."))
            {
                pathStack.pop();
                if (pathStack.empty())
                {
                    currentPath = "";
                }
                else
                {
                    currentPath = (String)pathStack.peek();
                }
                reloadDirectory();
            }
            else if (name.endsWith("/"))
            {
                // Directory names end in "/", so appending gives a path that itself ends in "/".
                // For example, "E:/" plus "Music/" gives "E:/Music/".
                currentPath += name;
                pathStack.push(new String(currentPath));
                reloadDirectory();
            }
            else
            {
                // A file ends browsing with its full path, and goBack saves the folder it was in.
                selectPath(currentPath + name);
                goBack();
            }        
            return;
        }
        
                 
           
        if (c == selectFolderCommand)
        {
        	// Only a folder entry other than ".." can be chosen here; on a file or on "..",
        	// nothing happens and the list stays.
        	if (name.endsWith("/"))
            {
            	if (!name.equals(".."))
            	{
            		selectPath(currentPath + name);
            	    goBack();
            	    return;
            	}
            }        
            return;
        }
        
                  
        if (c == selectCurDirCommand)
        {
            // At the roots currentPath is "", so an empty path is handed over.
            selectPath(new String(currentPath));
            goBack();
            return;
        }
        
               
        if (c == cancelCommand)
        {
            cancelBrowse();
            return;
       }
        
    }

    private void selectPath (String path)
    {
        handler.setFileName(1, path);
    }
    
    
    /**
     * Listing runs on its own thread so the file system calls, which can block, do not hold up the
     * thread that delivers commands.
     */
    private void reloadDirectory ()
    {
        new Thread(new FileListLoader(this)).start();
    }

    final void loadEntries ()
    {
        FileConnection fc = null;
        try
        {
            Enumeration enumeration;
            // An empty stack lists the file system roots with no ".." entry, since there is no
            // parent.
            if (pathStack.empty())
            {
                enumeration = FileSystemRegistry.listRoots();
                list = new List("/", List.IMPLICIT);
            }
            else
            {
                fc = (FileConnection)Connector.open("file:///" + currentPath,
                                                    Connector.READ);

                // When the stored folder no longer exists, the position is reset and the roots are
                // listed instead. The recursion goes only one level deep, because the stack is
                // then empty.
                if(!fc.exists())
                {
                	fc.close();
                    pathStack.removeAllElements();
                    currentPath = "";
                    loadEntries();
                    return;                   
                }

                enumeration = fc.list();
                list = new List(currentPath, List.IMPLICIT);
                list.append("..", dirIcon);
            }
            
            while (enumeration.hasMoreElements())
            {
                final String name = (String)enumeration.nextElement();
                // Folder names end in "/", which commandAction relies on to tell folders from
                // files.
                if (name.charAt(name.length() - 1) == '/')
                {
                    list.append(name, dirIcon);
                }
                else
                {
                    list.append(name, fileIcon);
                }
            }
			list.addCommand(selectCommand);
            list.addCommand(selectFolderCommand);
            list.addCommand(selectCurDirCommand);
            list.addCommand(cancelCommand);
            list.setCommandListener(this);
            if (fc != null)
            {
            	fc.close();
            }
            display.setCurrent(list);
        }
        catch (IOException ioe)
        {
            String msg = "I/O Error:\n" + ioe.toString();
            msg += ioe.getMessage();
            Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
            display.setCurrent(alert);
            // Each failure shows an alert and then leaves the browser without saving the folder.
            cancelBrowse();
        }
        catch (SecurityException se)
        {
            Alert alert = new Alert("Error",
                "No authorization to access Fileconnect API",
                null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
            cancelBrowse();
        }
        catch (Exception e)
        {
            String msg = e.toString();
            msg += e.getMessage();
            Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
            display.setCurrent(alert);
            cancelBrowse();
        }
        finally
        {
            // Closing a closed connection has no effect.
            try
            {
                if (fc != null)
                {
                    fc.close();
                }
            }
            catch (IOException ioe) {}
        }

        
    }
}
