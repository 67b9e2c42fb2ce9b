/*
 * A click listener whose every tap calls MainActivity.showConnectPanel. The tapped view is not
 * used.
 */
package org.galvovel.core.activity;

import android.view.View;

/** The continue panel's button: on to the connect panel. */
class OnContinueClick implements View.OnClickListener {
    private final MainActivity activity;

    OnContinueClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showConnectPanel();
    }
}
