/*
 * A click listener that calls MainActivity.startGoogleSignIn with false on every tap.
 */
package org.galvovel.core.activity;

import android.view.View;

class SignInClick implements View.OnClickListener {
    private final MainActivity activity;

    SignInClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startGoogleSignIn(false);
    }
}
