// Stand-in for Google Play Billing's BillingClient: connects at once and answers unpaid: no flow ends in a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    /** The flow ends without a purchase: the listener hears USER_CANCELED with no purchases. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (listener != null)
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    /**
     * Answers OK at once for any token; Play Billing asks the store and may fail.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
    }

    /** The only way a purchase is ever reported, and only a test calls it: the listener hears OK with this purchase. */
    public void reportPurchase(Purchase purchase) {
        if (listener != null)
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener too; Play Billing's build() throws IllegalArgumentException
         * then.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
