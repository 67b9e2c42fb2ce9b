/*
 * A dialog button that only dismisses the dialog. The constructor ignores the activity it is
 * given.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;

/** Closes its dialog. */
class ShareCancelClick implements DialogInterface.OnClickListener {
    ShareCancelClick(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
