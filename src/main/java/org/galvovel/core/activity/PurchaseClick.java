/*
 * A click listener that starts the billing purchase flow through the activity's stateMonitor on
 * every tap.
 */
package org.galvovel.core.activity;

import android.view.View;

class PurchaseClick implements View.OnClickListener {
    private final MainActivity activity;

    PurchaseClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.stateMonitor.startPurchase();
    }
}
