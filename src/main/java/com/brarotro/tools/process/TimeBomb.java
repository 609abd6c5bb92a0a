/*
 * Watches an external process: once started, it waits for the given time and, unless defused
 * meanwhile, ends the process so that the caller's waitFor returns, and records that it fired.
 */
package com.brarotro.tools.process;

public class TimeBomb extends Thread {

    private final Process process;
    private final int timeout;
    private boolean defused = false;
    private boolean fired = false;

    public TimeBomb(Process process, int timeout) {
        this.process = process;
        this.timeout = timeout;
        setDaemon(true);
    }

    public void run() {
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout;
            long left;
            while (!defused && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (defused) {
                return;
            }
            fired = true;
        }
        process.destroy();
    }

    /**
     * Stops the countdown; call it once the process has ended.
     */
    public synchronized void defuse() {
        defused = true;
        notifyAll();
    }

    /**
     * Tells whether the time ran out before the bomb was defused.
     */
    public synchronized boolean fired() {
        return fired;
    }
}
