/*
 * Static helpers: one reads the app's label through the package manager, the other reads the
 * theme's colorPrimary through ThemeUtils. The private constructor keeps the class from being
 * instantiated.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;

/**
 * The app's name and theme colour.
 */
public final class AppInfoHelper {
    private AppInfoHelper() {
    }

    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
