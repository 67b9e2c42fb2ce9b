/*
 * A Runnable that hides checkingContinueWrapper and shows checkingWrapper, so after it runs only
 * the checking panel of the two is visible.
 */
package org.galvovel.core.activity;

import android.view.View;

/** Shows the checking panel alone, in place of a continue panel left from before. */
class ShowCheckingTask implements Runnable {
    private final MainActivity activity;

    ShowCheckingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.checkingContinueWrapper.setVisibility(View.GONE);
        activity.checkingWrapper.setVisibility(View.VISIBLE);
    }
}
