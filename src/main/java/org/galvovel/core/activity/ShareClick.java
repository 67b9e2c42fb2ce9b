/*
 * Sends the given text as plain text through the system chooser, then stores KEY_SHARED. The flag
 * is written as soon as the chooser is started, whether or not the user finishes sharing.
 */
package org.galvovel.core.activity;

import android.content.DialogInterface;
import android.content.Intent;

/** Shares the text through the system chooser. */
class ShareClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final String text;

    ShareClick(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
        activity.settings.preferences.edit().putBoolean("KEY_SHARED", true).commit();
    }
}
