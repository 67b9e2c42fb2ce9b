/*
 * The single callback through which StateMonitor passes on each purchase.
 */
package org.galvovel.core.activity.monitor;

import com.android.billingclient.api.Purchase;

/** Hears the purchases that billing reports. */
public interface StateListener {
    void onPurchaseUpdated(Purchase purchase);
}
