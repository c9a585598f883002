/*
 * Registers the MIDlet with the push registry on a server socket and reports the resulting address
 * to the controller. A thread running run() loops forever. Each time the flag set by the
 * constructor or by notifyReg(true) is on, it first sends an HTTP GET to the configured URL. It
 * then opens a server socket, registers its port for push under the MIDlet class name, and sends a
 * success event with the socket's address and port, or one error event built from the exception.
 * Between passes it pauses about 75 ms.
 */
package com.dalritra.model;

import com.dalritra.control.GUIController;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.ServerSocketConnection;

public class ThreadRegisterIP implements Runnable {

    /**
     * Class the system is asked to start when a connection arrives on the registered port.
     */
    private String m_sMidletClassName = "";
    //reference to midlet's controller allowing us to send events to it
    private GUIController m_controller;

    private boolean m_bRunIt;

    private String m_sSocketPort = "";

    //只有Invoke这个线程，才会传递这个rul
    private String m_sInternetUrl = "";

    /**
     * The flag starts true, so the first pass of run() registers without any notifyReg call.
     */
    public ThreadRegisterIP(GUIController control, String classname,
                            String port, String url) {
        System.out.println("/** Enter ThreadRegisterIP Constructor!");
        m_sMidletClassName = classname;
        m_controller = control;
        m_bRunIt = true;
        m_sSocketPort = port;
        m_sInternetUrl = url;

    }

    /**
     * Passing true makes the next loop pass repeat the registration. run() clears the flag as
     * each attempt starts.
     */
    public synchronized void notifyReg(boolean value) {
        this.m_bRunIt = value;

    }

    /**
     * Never returns; the outer catch keeps the loop alive after an unexpected exception.
     */
    public final void run() {
        while (true) {
            try {
                //a few steps until we get the send the IP message after Dynamic IP register
                if (m_bRunIt) {
                    // The flag is cleared as the attempt starts, failed or not, so nothing is
                    // retried, and a notifyReg(true) made during the attempt is kept.
                    notifyReg(false);
                    System.out.println("/* Start register dynamic ip!");
                    String strError = "";
                    boolean bHasException = false;

                    // A "*" filter accepts pushed connections from any sender address.
                    String filter = "*";
                    String url = "socket://:" + m_sSocketPort;
                    ServerSocketConnection ssc = null;
                    try {
                        // A failed HTTP request is reported inside OutboundConnection and not
                        // rethrown, so the socket is still opened and registered after it.
                        OutboundConnection(m_sInternetUrl);
                        ssc = (ServerSocketConnection) Connector.open(url);

                        // The push URL is rebuilt from the port the socket really got, so
                        // registration uses that port even if the configured one was left to the
                        // system to choose.
                        System.out.println("/* Already Open the connection!");
                        //读取端口号
                        url = "socket://:" + ssc.getLocalPort();
                        //进行业务的Push-Register
                        PushRegistry.registerConnection(url,
                                m_sMidletClassName,
                                filter);
                        System.out.println("/* Already Register the connection now!" + url);
                        //再次取得端口号，好获取IP
                        url = "socket://" + ssc.getLocalAddress() + ":" +
                              ssc.getLocalPort();
                        //通知注册成功啦
                        Object[] argvs = { url };
                        // The controller shows this address on the form and then starts the server
                        // request via ask().
                        m_controller.handleEvent(GUIController.EventID.
                                EVENT_DISPLAYIP_SUCC, argvs);

                    } catch (SecurityException se) {

                        // Each registerConnection failure gets its own message: missing permission
                        // here, bad connection syntax next, and a port already registered by
                        // another application after that.
                        bHasException = true;
                        se.printStackTrace();
                        strError =
                                "SecurityException:可能没有权限注册!" +
                                se.getMessage() + "/" +
                                se.getClass();
                    } catch (IllegalArgumentException iae) {

                        bHasException = true;
                        iae.printStackTrace();
                        strError =
                                "IllegalArgumentException:不是合法的连接语法!" +
                                iae.getMessage() + "/" +
                                iae.getClass();
                    } catch (IOException ioe) {

                        bHasException = true;
                        ioe.printStackTrace();
                        strError =
                                "IOException:可能本连接已经被其他应用注册了!" +
                                ioe.getMessage() + "/" +
                                ioe.getClass();
                    } catch (Exception exc) {

                        // Anything else, such as an unknown MIDlet class name, falls through to
                        // this general message.
                        bHasException = true;
                        exc.printStackTrace();
                        strError = "Exception:" + exc.getMessage() + "/" +
                                   exc.getClass();
                    } finally {
                        // The socket is closed whether registration worked or not; the push
                        // registration made above is not undone by this close.
                        if (null != ssc) {
                            ssc.close();
                        }
                        ssc = null;
                    }
                    // A registration error is reported once, after the socket is closed.
                    if (bHasException) {
                        Object[] argvErrors = { strError };
                        m_controller.handleEvent(GUIController.EventID.
                                EVENT_DISPLAYIP_ERROR, argvErrors);
                    }
                }
                // Start and elapsed time are taken back to back, so elapsed is usually 0 and the
                // sleep is 75 - 0 = 75 ms.
                long lngStart = System.currentTimeMillis();
                long lngTimeTaken = System.currentTimeMillis() - lngStart;
                if (lngTimeTaken < 100) {
                    Thread.sleep(75 - lngTimeTaken);
                }
            } catch (Exception exc) {
                System.out.println("/**发生异常!");
                // After an unexpected exception no new attempt runs until notifyReg(true) is
                // called.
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
        InputStream is = null;
        HttpConnection hc = null;
        try {
            if (!hostToPostTo.startsWith("http://"))
                hostToPostTo = "http://" + hostToPostTo;
            hc = (HttpConnection) Connector.open(hostToPostTo);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("User-Agent",
                                  "Profile/MIDP-2.0 Configuration/CLDC-1.0" +
                                  " RegisterIP");
            hc.setRequestProperty("Content-Language", "zh-CN");
            hc.setRequestProperty("Accept", "text/html");
            hc.setRequestProperty("Connection", "close");
            hc.setRequestProperty("Content-Type",
                                  "application/x-www-form-urlencoded");

            //open the response stream so the request is sent
            is = hc.openInputStream();

        } catch (Exception exc) {
            // Errors are sent to the controller as an error event and end here, leaving the caller
            // to carry on.
            exc.printStackTrace();
            String strError = "OutboundConnection错误:" + exc.getMessage() + "/" +
                              exc.getClass();
            Object[] argvErrors = { strError };
            m_controller.handleEvent(GUIController.EventID.
                                     EVENT_DISPLAYIP_ERROR, argvErrors);
        } finally { //make sure to close all the sonnection and I/O
            try {
                //release resources
                if (null != is) {
                    // The stream is closed before the connection; an IOException from either is
                    // only printed.
                    is.close();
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
