// Stand-in for the support library's AppCompatActivity: a plain Activity that hands out its delegate.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private AppCompatDelegate delegate;

    public AppCompatDelegate c() {
        if (delegate == null)
            delegate = new AppCompatDelegate(this);
        return delegate;
    }
}
