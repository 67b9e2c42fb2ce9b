/*
 * Ignores taps until the VPN service is bound. When the service is disabled, it opens
 * LocationActivity for a result under REQUEST_SELECT_LOCATIONS. In any other state it only shows a
 * toast asking the user to disconnect first, so the location can't change while a tunnel is up.
 */
package org.galvovel.core.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.logic.VpnStateService;

/** The location bar: the location list while the VPN is disabled. */
class SelectLocationClick implements View.OnClickListener {
    private final MainActivity activity;

    SelectLocationClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.vpnService == null) {
            return;
        }
        if (activity.vpnService.getState() == VpnStateService.State.DISABLED) {
            activity.startActivityForResult(new Intent(activity, LocationActivity.class),
                    MainActivity.REQUEST_SELECT_LOCATIONS);
        } else {
            Toast.makeText(activity, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
        }
    }
}
