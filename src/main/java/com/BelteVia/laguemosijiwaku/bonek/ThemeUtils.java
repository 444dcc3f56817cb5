/*
 * Static helpers that resolve theme attributes to colours or resource ids, and wrap a context in
 * another theme.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // Black is the fallback when the attribute is unset or is not a colour. The array is
        // recycled right after the read.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** @return the resource an attribute points at, or 0 */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is not followed, so value.data holds the referenced
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at half its alpha, for controls that are off. */
    public static int getSecondaryColor(Context context, int color) {
        // Keeps the RGB bits and halves the alpha with integer division. For example, 0xFF336699
        // becomes 0x7F336699, because 255 / 2 = 127.
        return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
    }
}
