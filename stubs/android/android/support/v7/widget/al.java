// Stand-in for the support library's AppCompatCheckBox (shrunk name): a plain CheckBox.
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class al extends CheckBox {
    public al(Context context) {
        super(context);
    }
}
