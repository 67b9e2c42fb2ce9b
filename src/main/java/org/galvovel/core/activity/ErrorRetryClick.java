/*
 * A click listener that forwards every tap to MainActivity.requestConnect. The tapped view is not
 * used.
 */
package org.galvovel.core.activity;

import android.view.View;

class ErrorRetryClick implements View.OnClickListener {
    private final MainActivity activity;

    ErrorRetryClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestConnect();
    }
}
