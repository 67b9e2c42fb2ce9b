/*
 * The share and rate requests that DrawerAdapter's callback field can carry.
 */
package org.galvovel.core.activity.drawer;

public interface RateShareCallback {
    void onShareRequested();

    void onRateRequested();
}
