/*
 * Extends the support library's drawer toggle so that, after the base class handles each open or
 * close, MainActivity rebuilds its options menu from its current state.
 */
package org.galvovel.core.activity;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/**
 * The action bar's drawer toggle; the options menu is redrawn when the drawer opens or closes.
 */
class DrawerToggle extends ActionBarDrawerToggle {
    private final MainActivity activity;

    DrawerToggle(MainActivity activity, Activity host, DrawerLayout layout, int openDesc, int closeDesc) {
        // The base class takes the host activity and drawer layout. The two string resources are
        // its accessibility descriptions for opening and closing the drawer.
        super(host, layout, openDesc, closeDesc);
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        activity.invalidateOptionsMenu();
    }
}
