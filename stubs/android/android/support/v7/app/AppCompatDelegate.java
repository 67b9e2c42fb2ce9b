// Stand-in for the support library's AppCompatDelegate: wraps the activity's platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** The action bar, or null when the activity has none. */
    public a a() {
        ActionBar bar = activity.getActionBar();
        return bar == null ? null : new a(bar);
    }
}
