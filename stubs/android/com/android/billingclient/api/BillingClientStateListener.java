// Stand-in for Google Play Billing's BillingClientStateListener: hears the billing connection state.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
