/*
 * A dialog button that only dismisses the upgrade dialog. The constructor does not keep the
 * activity it is given.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

/** Closes its dialog. */
class UpgradeCancelClick implements DialogInterface.OnClickListener {
    UpgradeCancelClick(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
