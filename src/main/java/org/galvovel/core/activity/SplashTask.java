/*
 * Keeps the checking panel up for at least SPLASH_MILLIS. If the task runs early, it reposts
 * itself for the remaining time, otherwise it calls finishChecking. For example, a run 500 ms
 * after splashStartedAt reposts the task for another 1000 ms.
 */
package org.galvovel.core.activity;

import java.util.Calendar;

/** Ends the checking panel once SPLASH_MILLIS have passed since splashStartedAt. */
class SplashTask implements Runnable {
    static final long SPLASH_MILLIS = 1500;
    private final MainActivity activity;

    SplashTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long left = activity.splashStartedAt + SPLASH_MILLIS - Calendar.getInstance().getTimeInMillis();
        if (left > 0) {
            activity.uiHandler.postDelayed(this, left);
        } else {
            activity.finishChecking();
        }
    }
}
