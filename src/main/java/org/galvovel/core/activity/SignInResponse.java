/*
 * Handles the sign-in answer, and both paths first hide the loading indicator. On success the
 * returned user is stored and the user state is fetched again. On failure a toast appears and the
 * header is redrawn from the stored user. The constructor does not keep its isInit flag.
 */
package org.galvovel.core.activity;

import android.widget.Toast;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.api.ApiCallback;
import org.galvovel.core.model.UserVo;
import org.json.JSONObject;

/** The backend's answer to a Google sign-in. */
class SignInResponse implements ApiCallback {
    private final MainActivity activity;

    SignInResponse(MainActivity activity, boolean isInit) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject answer) {
        activity.hideLoading();
        activity.settings.setUser(UserVo.fromJson(answer.optJSONObject("user")));
        activity.refreshUserState(false);
    }

    @Override
    public void onFailure(String message) {
        activity.hideLoading();
        Toast.makeText(activity, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
        activity.updateHeader(activity.settings.getUser());
    }
}
