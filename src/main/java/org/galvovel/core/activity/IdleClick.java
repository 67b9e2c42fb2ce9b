/*
 * A click listener that forwards every tap to MainActivity.requestConnect, the same call
 * ErrorRetryClick makes.
 */
package org.galvovel.core.activity;

import android.view.View;

class IdleClick implements View.OnClickListener {
    private final MainActivity activity;

    IdleClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestConnect();
    }
}
