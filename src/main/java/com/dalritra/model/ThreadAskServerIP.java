package com.dalritra.model;

import com.dalritra.control.GUIController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background worker that sends one HTTP GET to m_sInternetUrl each time m_bRunIt is set, then
 * reports the response body or an error to the controller.
 */
public class ThreadAskServerIP implements Runnable {

    //reference to midlet's controller allowing us to send events to it
    private GUIController m_controller;

    private boolean m_bRunIt;

    //只有Invoke这个线程，才会传递这个rul
    private String m_sInternetUrl = "";

    public ThreadAskServerIP(GUIController control, String url) {
        System.out.println("/** Enter ThreadAskServerIP Constructor!");
        m_controller = control;
        m_bRunIt = true;
        m_sInternetUrl = url;

    }

    /**
     * Passing true makes the next loop pass send another request. run() sets the flag back to
     * false as each attempt starts.
     */
    public synchronized void notifyReg(boolean value) {
        this.m_bRunIt = value;
    }

    public final void run() {
        // The loop never ends. Because lngTimeTaken is measured right after lngStart it is near
        // zero, so each pass sleeps about 75 ms.
        while (true) {
            try {
                //a few steps until we get the send the IP message after Dynamic IP register
                if (m_bRunIt) {
                    // The flag is cleared as the attempt starts, failed or not, so a failed request
                    // is not retried, and a notifyReg(true) made during the request is kept.
                    notifyReg(false);
                    System.out.println("/* Start ask server!");
                    String strError = "";
                    boolean bHasException = false;
                    try {
                        OutboundConnection(m_sInternetUrl);

                    } catch (Exception exc) {
                        bHasException = true;
                        exc.printStackTrace();
                        strError = "Exception:" + exc.getMessage() + "/" +
                                   exc.getClass();
                    }
                    if (bHasException) {
                        Object[] argvErrors = { strError };
                        m_controller.handleEvent(GUIController.EventID.
                                EVENT_DISPLAYIP_ERROR, argvErrors);
                    }
                }
                long lngStart = System.currentTimeMillis();
                long lngTimeTaken = System.currentTimeMillis() - lngStart;
                if (lngTimeTaken < 100) {
                    Thread.sleep(75 - lngTimeTaken);
                }
            } catch (Exception exc) {
                System.out.println("/**发生异常!");
                m_bRunIt = false;
                exc.printStackTrace();
            }
        }
    }

    /**
     * Cette méthode va réalisé une connection à un serveur HTTP dont l'URL est en paramétre.
     */
    private void OutboundConnection(String hostToPostTo) {
        System.out.println("Enter OutboundConnection>>");
        HttpConnection hc = null;
        DataInputStream dis = null;
        StringBuffer responseMessage = new StringBuffer();
        try {
            if (!hostToPostTo.startsWith("http://"))
                hostToPostTo = "http://" + hostToPostTo;
            hc = (HttpConnection) Connector.open(hostToPostTo);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("User-Agent",
                                  "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            hc.setRequestProperty("Content-Language", "zh-CN");
            hc.setRequestProperty("Accept", "text/html");
            hc.setRequestProperty("Connection", "close");
            hc.setRequestProperty("Content-Type",
                                  "application/x-www-form-urlencoded");

            //read the response from the server
            dis = new DataInputStream(hc.openInputStream());
            int ch;
            // The body is read one char at a time until end of stream, decoded as UTF-8.
            InputStreamReader reader = new InputStreamReader(dis, "UTF-8");
            while ( (ch = reader.read()) != -1) {
                responseMessage.append( (char) ch);
            }
            Object[] argvs = { responseMessage.toString() };
            // The whole body is passed on only after the stream has ended.
            m_controller.handleEvent(GUIController.EventID.
                                     EVENT_REMOTESERVER_DISPLAYIP, argvs);
        } catch (Exception exc) {
            // Errors are reported here, so run() normally gets no exception from this call.
            exc.printStackTrace();
            String strError = "OutboundConnection错误:" + exc.getMessage() + "/" +
                              exc.getClass();
            Object[] argvErrors = { strError };
            m_controller.handleEvent(GUIController.EventID.
                                     EVENT_DISPLAYIP_ERROR, argvErrors);
        } finally { //make sure to close all the sonnection and I/O
            // The stream is closed before the connection. Close failures are only logged.
            try {
                //release resources
                if (null != dis) {
                    dis.close();
                }
                if (null != hc) {
                    hc.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

    }
}
