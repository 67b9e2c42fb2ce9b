/*
 * Writes KEY_RATED with a synchronous commit before the market page opens, so the flag is saved
 * even if the user leaves the app right away.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

class RateClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    RateClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.settings.preferences.edit().putBoolean("KEY_RATED", true).commit();
        activity.openMarket();
    }
}
