/*
 * A dialog button that only dismisses the dialog and leaves the smart route setting as it was.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

/** Closes its dialog. */
class SmartRouteCancelClick implements DialogInterface.OnClickListener {
    SmartRouteCancelClick(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
