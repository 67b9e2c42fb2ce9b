/*
 * A listener that hands every purchase update billing reports to MainActivity.applyGooglePayment
 * unchanged.
 */
package org.galvovel.core.activity;

import com.android.billingclient.api.Purchase;

import org.galvovel.core.activity.monitor.StateListener;

/** A purchase that billing reports goes to the backend. */
class StateListenerImpl implements StateListener {
    private final MainActivity activity;

    StateListenerImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseUpdated(Purchase purchase) {
        activity.applyGooglePayment(purchase);
    }
}
