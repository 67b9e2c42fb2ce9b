/*
 * A Runnable that only calls MainActivity.showSplash, so the call can be posted to a handler and
 * run later.
 */
package org.galvovel.core.activity;

/** The first-start check: from the splash to the checking panel. */
class CheckStateTask implements Runnable {
    private final MainActivity activity;

    CheckStateTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showSplash();
    }
}
