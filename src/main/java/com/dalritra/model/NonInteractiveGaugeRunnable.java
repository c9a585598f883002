/*
 * The gauge moves by itself. run loops forever, adding one to the value every 100 ms while the
 * done flag is clear, and other threads set or clear that flag with setDone and setStart. The flag
 * is only read and written under this object's lock, so the loop sees changes made from other
 * threads.
 */
package com.dalritra.model;

import javax.microedition.lcdui.Gauge;

/**
 * A non-interactive Gauge that moves itself on while started. It runs on its own thread, which
 * keeps running after setDone(), so the same gauge can be set going again with setStart().
 */
public class NonInteractiveGaugeRunnable extends Gauge implements Runnable {

    /**
     * Starts false, so the gauge moves as soon as run begins, with no call to setStart needed.
     */
    private boolean m_bDone = false;

    public NonInteractiveGaugeRunnable(String label, int maxValue, int initialValue) {
        super(label, false, maxValue, initialValue);
    }

    public synchronized void setStart() {
        m_bDone = false;
    }

    public synchronized void setDone() {
        m_bDone = true;
    }

    private synchronized boolean isDone() {
        return m_bDone;
    }

    public final void run() {
        while (true) {
            try {
                if (!isDone()) {
                    // One step a pass, back to 0 after the maximum.
                    setValue((getValue() + 1) % (getMaxValue() + 1));
                }
                // Worked example with a maximum of 10: values go 9, 10, 0, 1, because (10 + 1) %
                // 11 is 0.
                Thread.sleep(100);
            } catch (Exception exc) {
                // Any exception, including an interrupt during sleep, is printed and the loop goes
                // on, so interrupting the thread does not end it.
                exc.printStackTrace();
            }
        }
    }
}
