package com.ixlerel.dev422322.app734758;

import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

/**
 * What this device is and which apps it has for e-mail, store links and wallpapers.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a mailto uri only reaches e-mail apps. startActivity throws when no
        // app takes it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    public static boolean isAmazonDevice() {
        // The literal comes first, so a null manufacturer gives false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isTelevisionDevice() {
        UiModeManager uiMode = (UiModeManager) AndromoApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        return uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isWallpaperUnsupported() {
        // isWallpaperSupported exists only from API 23, so older devices always count as
        // supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !WallpaperManager.getInstance(AndromoApplication.getInstance()).isWallpaperSupported();
    }

    /** The app id of a "details?id=..." store sublink; "" for any other sublink. */
    public static String extractAppId(String sublink) {
        // "details?id=a.b" gives "a.b"; a details link without an id also gives "".
        String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** The market link of the sublink when an app on this device opens it, else null. */
    public static String resolveMarketTarget(Context context, String sublink) {
        String link = "market://" + sublink;
        // Null when no app handles market links, so the caller can pick another link.
        return viewIntent(link).resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    /** Opens the uri, or the fallback uri when no app takes the first. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        Intent intent = viewIntent(uri);
        // The fallback is not resolved first; startActivity throws if no app takes it either.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(fallbackUri);
        }
        context.startActivity(intent);
    }

    private static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
