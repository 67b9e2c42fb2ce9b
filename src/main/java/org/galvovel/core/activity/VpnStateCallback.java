/*
 * A listener that redraws MainActivity's VPN state on every change the service reports.
 */
package org.galvovel.core.activity;

import org.galvovel.core.logic.VpnStateService;

class VpnStateCallback implements VpnStateService.VpnStateListener {
    private final MainActivity activity;

    VpnStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void stateChanged() {
        activity.updateVpnState();
    }
}
