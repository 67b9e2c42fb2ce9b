/*
 * A Runnable that only calls MainActivity.startFakeMode, so the call can be posted to a handler.
 */
package org.galvovel.core.activity;

class FakeModeTask implements Runnable {
    private final MainActivity activity;

    FakeModeTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startFakeMode();
    }
}
