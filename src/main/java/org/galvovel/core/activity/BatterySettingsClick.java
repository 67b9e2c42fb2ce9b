/*
 * A dialog button listener that hands the system's battery optimization settings intent to
 * MainActivity.startSettingsActivity rather than calling startActivity itself.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Opens the system's battery optimization settings. */
class BatterySettingsClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    BatterySettingsClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startSettingsActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
}
