// Stand-in for the support library's DrawerLayout: a FrameLayout whose start-gravity child is a drawer shown or hidden.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The drawer starts closed, whether inflated or added later. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child))
            child.setVisibility(GONE);
    }

    private static boolean isDrawer(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof FrameLayout.LayoutParams
                && (((FrameLayout.LayoutParams) lp).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** The start drawer child, or null. */
    public View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)))
                return getChildAt(i);
        }
        return null;
    }

    /** The child of this layout holding the view: a view inside the drawer stands for the drawer. */
    private View child(View view) {
        while (view.getParent() instanceof View && view.getParent() != this)
            view = (View) view.getParent();
        return view;
    }

    /** Whether the drawer is open. */
    public boolean e(View drawer) {
        return child(drawer).getVisibility() == VISIBLE;
    }

    /** Closes the drawer. */
    public void a(View drawer, boolean animate) {
        drawer = child(drawer);
        if (!e(drawer))
            return;
        drawer.setVisibility(GONE);
        if (listener != null)
            listener.onDrawerClosed(drawer);
    }

    public void openDrawer(View drawer) {
        drawer = child(drawer);
        if (e(drawer))
            return;
        drawer.setVisibility(VISIBLE);
        if (listener != null)
            listener.onDrawerOpened(drawer);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }
}
