/*
 * Saves the checkbox state under KEY_HUA_WEI_ALERT_SKIP with a synchronous commit on every change,
 * so unchecking the box clears the skip flag again.
 */
package org.galvovel.core.activity;

import android.widget.CompoundButton;

/** The dialog's "don't show again" box, kept as KEY_HUA_WEI_ALERT_SKIP. */
class VendorSkipToggle implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;

    VendorSkipToggle(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.preferences.edit().putBoolean("KEY_HUA_WEI_ALERT_SKIP", isChecked).commit();
    }
}
