/*
 * Handles the answer to the location request. On success it replaces the activity's locations,
 * stores the user and the version info (the latter only when the answer includes it). It then
 * refreshes the main panel, the location bar, the VIP state, the title and the menu. On failure,
 * the first load shows a retry panel, while later loads only show a short toast, so the current
 * screen stays usable.
 */
package org.galvovel.core.activity;

import android.widget.Toast;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.api.ApiCallback;
import org.galvovel.core.model.LocationItem;
import org.galvovel.core.model.UserVo;
import org.galvovel.core.model.VersionInfo;
import org.json.JSONObject;

/** The backend's answer with the user's state, the location list and the newest version. */
class LocationResponse implements ApiCallback {
    private final MainActivity activity;
    /**
     * Chooses how a failure is handled: a retry panel when true, a toast when false.
     */
    private final boolean initial;

    LocationResponse(MainActivity activity, boolean initial) {
        this.activity = activity;
        this.initial = initial;
    }

    @Override
    public void onSuccess(JSONObject answer) {
        activity.updateLocations(LocationItem.parse(answer.optJSONArray("locations")));
        UserVo user = UserVo.fromJson(answer.optJSONObject("user"));
        activity.settings.setUser(user);
        if (answer.has("version")) {
            activity.settings.setVersionInfo(VersionInfo.fromJson(answer.optJSONObject("version")));
        }
        activity.showMainContent();
        activity.updateLocationDisplay();
        activity.updateVipStatus(user);
        activity.updateTitle();
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onFailure(String message) {
        if (initial) {
            activity.showRetryContent();
        } else {
            Toast.makeText(activity, R.string.location_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
