/*
 * A click listener that forwards every tap to MainActivity.signOut. The tapped view is not used.
 */
package org.galvovel.core.activity;

import android.view.View;

class SignOutClick implements View.OnClickListener {
    private final MainActivity activity;

    SignOutClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.signOut();
    }
}
