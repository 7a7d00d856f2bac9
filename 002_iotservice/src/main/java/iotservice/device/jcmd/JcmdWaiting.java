/*
 * Tracks one pending command reply at a time, keyed by its command id. setWaiting takes the
 * semaphore through EUtil and records the cid, timeout and callback, then arms a Timer. A matching
 * reset or the timer's expiry clears the cid, releases the semaphore and calls the callback once
 * with a state. Both run their check-and-clear while synchronized on this object. The one that
 * finds the cid still matching is the only one to release and call back.
 */
package iotservice.device.jcmd;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

import util.EUtil;

public class JcmdWaiting {
    private static Logger logger = Logger.getLogger(JcmdWaiting.class);

    /**
     * Zero means no command is awaited; reset and the timeout both clear it back to zero.
     */
    private int waitingCid;
    private int waitingTimeout;
    private JcmdCB callback;
    private Semaphore semaphore = new Semaphore(1);

    private Timer timer;

    /**
     * A null callback skips the whole wait, so no lock is taken and no timer starts.
     */
    public void setWaiting(int cid, int timeout, JcmdCB cb) {
        if (cb != null) {
            EUtil.lock(semaphore);
            logger.info("Wait Locked");

            waitingCid = cid;
            waitingTimeout = timeout;
            callback = cb;

            startTimer();
        }
    }

    /**
     * Restarts the full timeout from now, for example when a command is still in progress.
     */
    public void updateWaiting() {
        if (callback != null && waitingCid > 0) {
            stopTimer();
            startTimer();
        }
    }

    public void reset(int cid, int state) {
        JcmdCB cb;
        synchronized (this) {
            // A reply for any other cid is ignored, so late or unrelated replies do not end the
            // current wait.
            if (waitingCid != cid) {
                return;
            }
            waitingCid = 0;
            waitingTimeout = 0;
            cb = callback;

            stopTimer();
            EUtil.unlock(semaphore);
            logger.info("Wait unLocked-1");
        }
        // The callback is run outside the synchronized block, so it can call back into this object
        // without holding its monitor.
        if (cb != null) {
            cb.cb(state);
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        // On timeout, release the wait and report state 7 to the callback
        final int cid = waitingCid;
        // The delay is waitingTimeout in milliseconds, read when the timer is armed.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JcmdCB cb;
                synchronized (JcmdWaiting.this) {
                    // The wait may already have ended by reset.
                    if (waitingCid != cid) {
                        return;
                    }
                    // Cleared before the unlock: a command waiting in setWaiting may start right after
                    // it, and its cid and callback must stay.
                    cb = callback;
                    waitingCid = 0;
                    waitingTimeout = 0;
                    EUtil.unlock(semaphore);
                    logger.info("Wait unLocked-2");
                }
                if (cb != null) {
                    cb.cb(7);
                }
            }
        }, waitingTimeout);
    }

    /**
     * A cancelled Timer cannot schedule new tasks, so it is dropped here and startTimer creates a
     * fresh one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
