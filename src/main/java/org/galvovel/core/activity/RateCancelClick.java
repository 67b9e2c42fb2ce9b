/*
 * A dialog button that only dismisses the dialog. The constructor does not keep the activity it is
 * given.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

/** Closes its dialog. */
class RateCancelClick implements DialogInterface.OnClickListener {
    RateCancelClick(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
