/*
 * Builds a coloured oval for a nation code in two pixel sizes, 64 for flags and 48 for menu icons.
 * The hue comes only from the code, so the same code always gets the same colour.
 */
package org.galvovel.core.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder flags: a solid circle per nation, whose colour is taken from the nation code.
 */
public class FlagUtil {
    public static Drawable getFlagDrawable(String nation) {
        return flag(nation, 64);
    }

    public static Drawable getMenuFlagIcon(String nation) {
        return flag(nation, 48);
    }

    private static Drawable flag(String nation, int size) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // Masking the sign bit keeps the modulo in 0..359; a null or empty code gets light grey
        // instead.
        float hue = nation == null || nation.isEmpty() ? 0 : (nation.hashCode() & 0x7fffffff) % 360;
        d.setColor(nation == null || nation.isEmpty() ? Color.LTGRAY
                : Color.HSVToColor(new float[]{hue, 0.7f, 0.85f}));
        d.setSize(size, size);
        return d;
    }
}
