package com.dalritra.control;

import com.dalritra.midlet.GetMobileIP;
import com.dalritra.view.FormGetIP;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

/**
 * Routes events from the worker threads to the single FormGetIP screen and passes display changes
 * on to the MIDlet.
 */
public class GUIController {

    public GetMobileIP m_Midlet;

    private FormGetIP m_displayipForm;

    public GUIController(GetMobileIP midletMain) {

        this.m_Midlet = midletMain;

    }

    //ini the midlet
    public void init() throws IOException, RecordStoreException {
        // The form is created once, so repeated init() calls reuse it and keep its contents and
        // gauge state.
        if (null == m_displayipForm) {
            m_displayipForm = new FormGetIP("注册动态IP", this);
        }
        setCurrent(m_displayipForm);
    }

    // associates a Displayable object (Screen or Canvas) with the display for this MIDlet
    public void setCurrent(Displayable disp) {
        m_Midlet.setCurrent(disp);
    }

    // associates a Alert and some Displayable object (Screen or Canvas) with the display for this MIDlet
    public void setCurrent(Alert alert, Displayable disp) {
        m_Midlet.setCurrent(alert, disp);
    }

    public static class EventID {
        public static final byte EVENT_EXIT = 0; //MIDlet exit
        public static final byte EVENT_DISPLAYIP_ERROR = 1; //通知相关错误
        public static final byte EVENT_DISPLAYIP_SUCC = 2; //通知注册一切OK
        public static final byte EVENT_DISPLAYIP = 3; //注册完毕，显示IP
        public static final byte EVENT_REMOTESERVER_DISPLAYIP = 4; //注册完毕，通知服务器后，通知用户
        //not allow to create instance
        private EventID() {
        }

    }

    /**
     * Every event except EVENT_EXIT reads args[0] as a String, so args must be non-empty for them.
     * The form events also need init() to have run first.
     */
    public void handleEvent(int eventID, Object[] args) {
        System.out.println("Controller::handleEvent eventID>>" + eventID);
        switch (eventID) {
        case EventID.EVENT_EXIT:
            System.gc();
            Thread.yield();
            m_Midlet.exit(false);
            break;
        case EventID.EVENT_DISPLAYIP_ERROR:
            String sErrorMsg = (String) args[0];
            // The error alert is shown first and returns to the form when it is dismissed.
            setCurrent(new Alert("注册动态IP出错", sErrorMsg, null, AlertType.ERROR),
                    m_displayipForm);
            m_displayipForm.stopGauge();
            break;
        case EventID.EVENT_DISPLAYIP_SUCC:
            String sMsg = (String) args[0]; //当前手机的外网IP地址:port
            m_displayipForm.display(sMsg);
            // The form is shown before ask() starts, so an error alert from that request stays up.
            setCurrent(m_displayipForm);
            m_displayipForm.ask(); //注册成功，发送Http请求到服务器注册IP
            break;
        case EventID.EVENT_REMOTESERVER_DISPLAYIP:
            sMsg = (String) args[0];
            m_displayipForm.displayRemoteResponse(sMsg);
            setCurrent(m_displayipForm);
            break;
        default:
            break;
        }
    }
}
