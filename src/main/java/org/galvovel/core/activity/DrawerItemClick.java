/*
 * Handles taps in the drawer list. A tap on the header row does nothing. Any other tap closes the
 * drawer and maps the row to a DrawerAdapter item by subtracting one, so row 1 becomes item 0. The
 * version row either reopens the upgrade dialog or reports that the app is up to date. The rate
 * and share rows go to the adapter's callback.
 */
package org.galvovel.core.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.activity.drawer.DrawerAdapter;

/** The drawer's rows; row 0 is the header. */
class DrawerItemClick implements AdapterView.OnItemClickListener {
    private final MainActivity activity;

    DrawerItemClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            return;
        }
        activity.drawerLayout.closeDrawer(parent, true);
        DrawerAdapter adapter = activity.drawerAdapter;
        switch (position - 1) {
            case DrawerAdapter.ITEM_VERSION:
                if (adapter.hasNewVersion()) {
                    // Reset so the dialog counts as not yet shown before it is asked for again.
                    activity.upgradeDialogShown = false;
                    activity.showUpgradeDialog();
                } else {
                    Toast.makeText(activity, R.string.version_up_to_date, Toast.LENGTH_SHORT).show();
                }
                break;
            case DrawerAdapter.ITEM_RATE:
                adapter.callback.onRateRequested();
                break;
            case DrawerAdapter.ITEM_SHARE:
                adapter.callback.onShareRequested();
                break;
        }
    }
}
