package com.ixlerel.dev422322.app734758;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the banner area
 * stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refreshAds() {
    }
}
