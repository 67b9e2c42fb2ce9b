// Stand-in for Google Play Billing's ConsumeResponseListener: hears that a purchase was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
