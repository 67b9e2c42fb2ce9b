/*
 * A dialog button that launches the intent given at construction through
 * MainActivity.startSettingsActivity, so one class serves any vendor's settings screen.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;
import android.content.Intent;

/** Opens the vendor's battery screen. */
class VendorSettingsClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final Intent intent;

    VendorSettingsClick(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startSettingsActivity(intent);
    }
}
