/*
 * Opens the app store page named by a string resource, choosing the store and link form by device
 * type. It leaves the choice between deep link and fallback to
 * DeviceCapabilities.openWithFallback.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1615765030_2a9d207a59 {

    public void runIntent(Context ctx) {

        final Resources resources = ctx.getApplicationContext().getResources();
        final String sublink = resources.getString(R.string.Googleplay_1615765030_2a9d207a59_sublink);

        if (DeviceCapabilities.isAmazonDevice()) {

            String appId = DeviceCapabilities.extractAppId(sublink);
            // An empty app id taken from the sublink cannot form a store link, so only a short
            // toast is shown.
            if (appId.length() > 0) {

                String deepLink = "amzn://apps/" + appId;
                String fallbackLink = "http://www.amazon.com/gp/mas/dl/" + appId;
                DeviceCapabilities.openWithFallback(ctx, deepLink, fallbackLink);

            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (DeviceCapabilities.isTelevisionDevice()) {

            // On television devices the resolved target serves as both link and fallback, and a
            // null or empty result opens nothing.
            String link = DeviceCapabilities.resolveMarketTarget(ctx, sublink);
            if (link != null && !link.equals("")) {
                DeviceCapabilities.openWithFallback(ctx, link, link);
            }

        } else {

            String deepLink = "market://" + sublink;
            // The fallback web address depends on the sublink prefix: a sublink starting
            // "details?" or "developer?" goes under the http apps path, one starting "dev?" goes
            // under the https apps path, and anything else goes under the http store root.
            String fallbackLink = ((sublink.startsWith("details?") || sublink.startsWith("developer?"))? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?")? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink;
            DeviceCapabilities.openWithFallback(ctx, deepLink, fallbackLink);

        }

    }

}
