/*
 * Flips the stored smart route setting on each tap. The VPN state is redrawn only when vpnService
 * is bound, the same check other listeners make before using it.
 */
package org.galvovel.core.activity;

import android.view.View;

/** The smart route row: switches the setting and redraws its on/off text. */
class SmartRouteClick implements View.OnClickListener {
    private final MainActivity activity;

    SmartRouteClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.settings.setSmartRouteOn(!activity.settings.isSmartRouteOn());
        if (activity.vpnService != null) {
            activity.updateVpnState();
        }
    }
}
