/*
 * Backs a fixed three-row drawer list in which a row's position is also its ITEM_ constant, its
 * item id and its index into TITLES, so getView looks up the title by position. setNewVersion
 * stores the flag and asks the list to redraw, and getView then shows the badge on the version row
 * only.
 */
package org.galvovel.core.activity.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.activity.MainActivity;

/**
 * The drawer's rows under the header: the version (marked when a newer one exists), rate and share.
 */
public class DrawerAdapter extends BaseAdapter {
    /**
     * The ITEM_ values must follow the order of TITLES; if one is reordered without the other, the
     * badge lands on the wrong row.
     */
    public static final int ITEM_VERSION = 0;
    public static final int ITEM_RATE = 1;
    public static final int ITEM_SHARE = 2;
    private static final int[] TITLES = {R.string.menu_version, R.string.menu_rate, R.string.menu_share};

    private final MainActivity activity;
    public RateShareCallback callback;
    private boolean newVersion;

    public DrawerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
        notifyDataSetChanged();
    }

    public boolean hasNewVersion() {
        return newVersion;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        // This is the string resource id, not the text.
        return TITLES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old badge, so the visibility below is set on every call,
        // whichever way it goes.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.drawer_item, parent, false);
        ((TextView) view.findViewById(R.id.drawerItemText)).setText(TITLES[position]);
        view.findViewById(R.id.drawerItemBadge).setVisibility(
                position == ITEM_VERSION && newVersion ? View.VISIBLE : View.GONE);
        return view;
    }
}
