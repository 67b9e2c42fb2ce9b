/*
 * Unlike SmartRouteClick, this sets smart route on rather than flipping it, so repeated taps never
 * turn it off. The state is redrawn when the service is bound, and then the dialog closes.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

/** The smart route dialog's button: smart route on. */
class SmartRouteSetClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    SmartRouteSetClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.settings.setSmartRouteOn(true);
        if (activity.vpnService != null) {
            activity.updateVpnState();
        }
        dialog.dismiss();
    }
}
