package com.ixlerel.dev422322.app734758;

import android.app.Activity;
import android.content.Intent;

/**
 * What to do when setting a wallpaper through the "set as" chooser is not possible: the system's
 * wallpaper picker, where the device has one.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** Whether the chooser is used even where the wallpaper could be set directly. */
    public static boolean isChooserForced() {
        // Always false, so the chooser is used only where the wallpaper cannot be set directly.
        return false;
    }

    /**
     * True only when some activity handles ACTION_SET_WALLPAPER. Check this before
     * runFallbackHandler, because startActivity throws when nothing resolves.
     */
    public static boolean hasFallbackHandler() {
        return pickerIntent().resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void runFallbackHandler(Activity activity) {
        activity.startActivity(pickerIntent());
    }

    private static Intent pickerIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
