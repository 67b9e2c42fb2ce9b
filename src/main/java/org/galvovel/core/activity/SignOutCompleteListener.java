/*
 * Runs when the sign-out task ends, whatever its result. It clears the stored user's sign-in
 * fields and the photo address, saves the user back and fetches the user state again.
 * settings.getUser must not return null here, because its fields are written directly.
 */
package org.galvovel.core.activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.galvovel.core.model.UserVo;

/** Signed out: the stored user loses its sign-in, and its own state is fetched again. */
class SignOutCompleteListener implements OnCompleteListener {
    private final MainActivity activity;

    SignOutCompleteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        UserVo user = activity.settings.getUser();
        user.signInUsername = null;
        user.signInPassword = null;
        user.loginType = 0;
        user.displayName = null;
        activity.settings.setUser(user);
        activity.settings.setPhotoUrl(null);
        activity.refreshUserState(false);
    }
}
