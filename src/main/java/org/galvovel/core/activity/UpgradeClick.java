/*
 * A dialog button that opens versionInfo.url through MainActivity.openUrl. It uses the VersionInfo
 * given at construction rather than reading the settings when the button is clicked.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

import org.galvovel.core.model.VersionInfo;

/** Opens the new version's download address. */
class UpgradeClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final VersionInfo versionInfo;

    UpgradeClick(MainActivity activity, VersionInfo versionInfo) {
        this.activity = activity;
        this.versionInfo = versionInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openUrl(versionInfo.url);
    }
}
