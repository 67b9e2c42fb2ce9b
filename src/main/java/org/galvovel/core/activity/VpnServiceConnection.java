/*
 * The binding callback for VpnStateService. On connect it stores the service in the activity,
 * registers the state listener and draws the current state at once. On disconnect it clears the
 * field, which click handlers check before using the service.
 */
package org.galvovel.core.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.galvovel.core.logic.VpnStateService;

class VpnServiceConnection implements ServiceConnection {
    private final MainActivity activity;

    VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.vpnService = ((VpnStateService.LocalBinder) service).getService();
        activity.vpnService.registerListener(activity.vpnStateListener);
        activity.updateVpnState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.vpnService = null;
    }
}
