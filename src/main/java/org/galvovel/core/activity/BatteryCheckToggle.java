/*
 * Writes the checkbox state to the activity's shared preferences with a synchronous commit on each
 * change, so unchecking the box clears the skip flag again.
 */
package org.galvovel.core.activity;

import android.widget.CompoundButton;

/** The dialog's "don't show again" box, kept as KEY_BATTERY_SAVE_SKIP. */
class BatteryCheckToggle implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;

    BatteryCheckToggle(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.preferences.edit().putBoolean("KEY_BATTERY_SAVE_SKIP", isChecked).commit();
    }
}
