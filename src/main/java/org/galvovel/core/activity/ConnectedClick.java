/*
 * A click listener that forwards every tap to MainActivity.requestDisconnect and ignores which
 * view was tapped.
 */
package org.galvovel.core.activity;

import android.view.View;

class ConnectedClick implements View.OnClickListener {
    private final MainActivity activity;

    ConnectedClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestDisconnect();
    }
}
