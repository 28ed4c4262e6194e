package com.ixlerel.dev422322.app734758;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the app's themes and their attributes.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * A Context in the theme of the named activity; the application theme when the class is no
     * activity of this app.
     */
    public static Context getActivityTheme(Activity activity, String className) {
        int theme;
        try {
            theme = activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            theme = activity.getApplicationInfo().theme;
        }
        return new ContextThemeWrapper(activity, theme);
    }

    /** The resource id that the theme attribute points to, 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
