/*
 * Starts the application: startApp installs the error logger, gives the display to ScreenStack and
 * Widget, then starts ListCache with this MIDlet, while pauseApp restarts ListCache.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ErrorHandler;
import unnamed.ErrorLog;
import unnamed.ListCache;
import unnamed.ScreenStack;
import unnamed.Widget;

public class TeleNavMidlet extends MIDlet
{
    public void startApp()
        throws MIDletStateChangeException
    {
       // Set before the try block so the catch below has a handler for any failure during display
       // or cache setup.
       ErrorLog.logger = new ErrorHandler();

       try
       {
          ScreenStack.setDisplay(Display.getDisplay(this));
          Widget.setDisplay(Display.getDisplay(this));
          ListCache.getInstance().start(this);
       }
       catch(Throwable e)
       {
           ErrorLog.logger.handleError(e);
       }
    }

    public void pauseApp()
    {
        ListCache.getInstance();
        ListCache.restart();
    }

    public void destroyApp(boolean unconditional)
    {
        ListCache.getInstance();
    }
}
