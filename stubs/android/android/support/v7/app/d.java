// Stand-in for the support library's ActionBarDrawerToggle (shrunk name): ties the action bar's up button to the drawer.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class d implements DrawerLayout.DrawerListener {
    /** The up-indicator drawable. */
    public Drawable a;
    /** Whether the drawer indicator is enabled. */
    public boolean b = true;
    /** Whether a custom up indicator was set. */
    public boolean c;
    private final Activity activity;
    private final DrawerLayout layout;
    private final int openDesc;
    private final int closeDesc;

    public d(Activity activity, DrawerLayout layout, int openDescRes, int closeDescRes) {
        this.activity = activity;
        this.layout = layout;
        openDesc = openDescRes;
        closeDesc = closeDescRes;
        a = c();
    }

    /** Syncs the up indicator and its description with the drawer state. */
    public void a() {
        ActionBar bar = activity.getActionBar();
        if (bar == null)
            return;
        View drawer = layout.findDrawer();
        bar.setHomeAsUpIndicator(a);
        bar.setHomeActionContentDescription(drawer != null && layout.e(drawer) ? closeDesc : openDesc);
    }

    /** Opens the drawer if closed, closes it if open. */
    public void b() {
        View drawer = layout.findDrawer();
        if (drawer == null)
            return;
        if (layout.e(drawer))
            layout.a(drawer, true);
        else
            layout.openDrawer(drawer);
    }

    /** The theme's home-as-up indicator, or null. */
    public Drawable c() {
        TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        Drawable drawable = attrs.getDrawable(0);
        attrs.recycle();
        return drawable;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        a();
    }
}
