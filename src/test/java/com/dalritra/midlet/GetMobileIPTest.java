/*
 * Each test boots the MIDlet in the emulator's headless mode and waits until a screen is current,
 * which it keeps as the form. It then presses commands through the emulator's command dispatch, as
 * a key press would. Helpers find form items by label or type, and they poll a condition every 50
 * ms for up to 10 s. The register test runs IPEchoServer as a child JVM, reads its output on a
 * separate thread and checks what both sides saw; the @After method kills that process.
 */
package com.dalritra.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet as the host starts it and presses its commands as a user does. */
public class GetMobileIPTest {

    private static final String SOCKET_LABEL = "上次注册到的动态IP为(手机将在此端口处监听):";
    private static final String ANSWER_LABEL = "远程服务器通知手机IP为:";

    private GetMobileIP midlet;
    private Form form;
    private Process server;
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    @Before
    public void startMIDlet() throws Exception {
        // The cast below succeeds only if the MIDlet class comes from the same class loader as
        // this test's class, which the system loader option asks for.
        Headless.main(new String[] {"--appclassloader", "system", GetMobileIP.class.getName()});
        midlet = (GetMobileIP) MIDletBridge.getCurrentMIDlet();
        // Waiting for a current screen keeps form from being null if the first screen is set after
        // main returns.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Display.getDisplay(midlet).getCurrent() != null;
            }
        });
        // The helpers below always read this Form, so they still see its items while an Alert
        // covers it.
        form = (Form) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void startShowsTheForm() {
        assertEquals("注册动态IP", form.getTitle());
        assertEquals("8110", ((TextField) form.get(0)).getString());
        assertEquals("http://203.0.113.166/demo/default.asp", ((TextField) form.get(1)).getString());
        // Only the port and URL fields exist before registering: no result items and no gauge.
        assertEquals(2, form.size());
        assertTrue(command("注册动态IP") != null);
        assertTrue(command("退出应用") != null);
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        press("退出应用");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After exit, the emulator's current MIDlet is no longer this application.
                return !(MIDletBridge.getCurrentMIDlet() instanceof GetMobileIP);
            }
        });
    }

    @Test
    public void registerShowsTheSocketThenTheServersAnswer() throws Exception {
        int port = freePort();
        // Runs the source file directly with the same JDK's launcher, resolved against the working
        // directory.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/IPEchoServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // With stderr merged into stdout, startup errors also arrive as lines.
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        serverLines.add(line);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }.start();
        // The first line is printed only after server.start(), so the port is open before the
        // MIDlet connects.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverLines.size() > 0;
            }
        });
        // A second free port for the listening field, so the test can check that it appears in the
        // shown socket address.
        final int socketPort = freePort();
        ((TextField) form.get(0)).setString(String.valueOf(socketPort));
        ((TextField) form.get(1)).setString("127.0.0.1:" + port + "/demo/default.asp");
        press("注册动态IP");
        // Three lines means the startup message plus one line for each of the two requests.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server's lines come through a reader thread, so they are waited for too.
                return text(ANSWER_LABEL) != null && !hasGauge() && serverLines.size() >= 3;
            }
        });
        assertTrue(text(SOCKET_LABEL), text(SOCKET_LABEL).matches("socket://.+:" + socketPort));
        // The server replies with the caller's address as it sees it, which here is loopback.
        assertEquals("127.0.0.1", text(ANSWER_LABEL));
        assertEquals(3, serverLines.size());
        // Each server line ends with the request's User-Agent, so the first request's agent ends
        // in RegisterIP and the second's ends in CLDC-1.0.
        assertTrue(serverLines.get(1), serverLines.get(1).endsWith(" RegisterIP"));
        assertTrue(serverLines.get(2), serverLines.get(2).endsWith("CLDC-1.0"));
    }

    @Test
    public void registerErrorShowsAnAlertAndRemovesTheGauge() throws Exception {
        ((TextField) form.get(1)).setString("127.0.0.1:" + freePort() + "/demo/default.asp");
        // Nothing listens on a newly freed port, so the connection fails.
        press("注册动态IP");
        Callable<Boolean> alertShown = new Callable<Boolean>() {
            public Boolean call() {
                return Display.getDisplay(midlet).getCurrent() instanceof Alert && !hasGauge();
            }
        };
        waitFor(alertShown);
        // Both requests fail, and the form is shown between the two alerts: check the end state.
        Thread.sleep(1000);
        // The check is repeated after the pause, because an earlier alert can briefly satisfy it
        // before the form returns.
        assertTrue(alertShown.call());
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertEquals("注册动态IP出错", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("OutboundConnection错误:"));
    }

    /**
     * Gives the text of the first StringItem with that exact label, or null while no such item
     * exists, which the waits treat as not yet shown.
     */
    private String text(String label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem && label.equals(item.getLabel())) {
                return ((StringItem) item).getText();
            }
        }
        return null;
    }

    private boolean hasGauge() {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof Gauge) {
                return true;
            }
        }
        return false;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick an unused port, which is released so another
        // socket can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * Searches only the commands of the currently shown screen and gives null when none has the
     * label.
     */
    private CommandUI command(String label) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (Object ui : da.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return (CommandUI) ui;
            }
        }
        return null;
    }

    private void press(String label) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The command must be on the current screen, because command(label) returns null otherwise
        // and this line then throws.
        da.commandAction(command(label).getCommand(), da.getCurrent());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so one that is already true returns at once;
        // after 10 s the assertion fails with "timed out".
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
