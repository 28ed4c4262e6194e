package com.ixlerel.dev422322.app734758;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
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
            // The activity's own theme, or the application theme when the activity sets none.
            theme = activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            theme = activity.getApplicationInfo().theme;
        }
        return new ContextThemeWrapper(activity, theme);
    }

    /** The resource id that the theme attribute points to, 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references; resourceId is 0 when the attribute resolves to a plain value and not
        // a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour that the theme attribute gives, 0 when unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // Falls back to 0, which is fully transparent.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The theme's primary text colour, which stands out on its background. */
    public static int getContrastColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed as the theme dims disabled things. */
    public static int getTintedColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme gives no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes: an opaque colour (255) at 0.5 becomes 128 (127.5 rounds up).
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
