/*
 * Wraps one BillingClient per instance. The constructor builds the client with this object as its
 * purchase listener and starts connecting at once, so billing calls work only after that
 * connection completes. startPurchase opens the purchase screen for VIP_PRODUCT as a one-time
 * product. Results come back through onPurchasesUpdated, which forwards each purchase to the
 * StateListener. consume releases a purchase so that it can be bought again.
 */
package org.galvovel.core.activity.monitor;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects to billing, starts the purchase of the VIP product and hands each purchase that billing
 * reports to its listener.
 */
public class StateMonitor implements PurchasesUpdatedListener, BillingClientStateListener {
    public static final String VIP_PRODUCT = "vip_month";

    private final Activity activity;
    private final StateListener listener;
    public final BillingClient billingClient;

    public StateMonitor(Activity activity, StateListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(this);
    }

    public void startPurchase() {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(VIP_PRODUCT).setType(BillingClient.SkuType.INAPP).build());
    }

    public void consume(Purchase purchase) {
        // The consume result is dropped, so the caller learns nothing of success or failure.
        billingClient.consumeAsync(purchase.getPurchaseToken(), (code, token) -> { });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled or failed flows, and a null list, never reach the listener.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                listener.onPurchaseUpdated(purchase);
            }
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
