package com.ixlerel.dev422322.app734758;

import android.content.Context;

/**
 * The app's own settings that screens read.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /** The theme of the application, which every screen uses unless it names its own. */
    public static int getDefaultThemeId(Context context) {
        // 0 when the manifest names no application theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's name, as the screens of the given theme show it. */
    public static String getAppName(Context context, int themeId) {
        // The theme id is not used: every theme gets the application label.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
