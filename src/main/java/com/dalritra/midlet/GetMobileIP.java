/*
 * Builds one GUIController on the first start, passing it this MIDlet, and calls its init on every
 * start, printing rather than rethrowing any failure. The controller can then call setCurrent to
 * change screens, and call exit to end the application.
 */
package com.dalritra.midlet;

import com.dalritra.control.GUIController;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the host starts: it hands the display over to the one GUIController.
 */
public class GetMobileIP extends MIDlet {

    private GUIController m_controller;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, so the controller is made only once.
        if (null == m_controller) {
            m_controller = new GUIController(this);
        }
        try {
            // Runs again on each resume after a pause, since only the construction above is
            // guarded.
            m_controller.init();
        } catch (Exception exc) {
            // Swallowing the exception means startApp returns normally to the host even when init
            // fails.
            exc.printStackTrace();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void setCurrent(Displayable disp) {
        Display.getDisplay(this).setCurrent(disp);
    }

    public void setCurrent(final Alert alert, final Displayable disp) {
        // The host queues setCurrent(Displayable) but shows an alert at once, so the alert is
        // queued too, to come after the screens that were set before it.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                // Runs later on the display's event thread; GetMobileIP.this is the enclosing
                // MIDlet, because a bare this would be the Runnable.
                Display.getDisplay(GetMobileIP.this).setCurrent(alert, disp);
            }
        });
    }

    public void exit(boolean unconditional) {
        try {
            // The host does not call destroyApp after notifyDestroyed, so it is called here first.
            destroyApp(unconditional);
            notifyDestroyed();
        } catch (MIDletStateChangeException msce) {
            msce.printStackTrace();
        }
    }
}
