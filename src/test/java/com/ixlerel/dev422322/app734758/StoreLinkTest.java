/*
 * Robolectric tests of where Googleplay_1615765030_2a9d207a59.runIntent sends the user, for
 * several sublinks and device kinds. open runs the item with a context whose application context
 * serves Resources that swap in the given sublink, then returns the activity it started, or null
 * if none. addStore registers a fake activity that views one URI scheme, so a test can move from
 * the web fallback to an installed store app.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * Built anew for each test instance; its shadow records the starts that open reads.
     */
    private final Activity activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();

    /** Runs the store item with the given sublink in place of the string resource's. */
    private Intent open(String sublink) {
        Resources base = activity.getResources();
        // Only the sublink string is replaced; any other id falls through to the real resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1615765030_2a9d207a59_sublink ? sublink : super.getString(id);
            }
        };
        // The replaced resources are reached only through getApplicationContext, while starts go
        // through the wrapped activity, whose shadow records them.
        new Googleplay_1615765030_2a9d207a59().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private void addStore(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A made-up package store.<scheme> whose activity takes ACTION_VIEW for that scheme in the
        // default category, which implicit view intents need.
        ComponentName store = new ComponentName("store." + scheme, "store." + scheme + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void playFallbackHasThreeForms() {
        // With no store app, details, developer and search sublinks are appended to the Play web
        // address; dev?id gets https.
        assertEquals("http://play.google.com/store/apps/details?id=a.b", open("details?id=a.b").getDataString());
        assertEquals("http://play.google.com/store/apps/developer?id=Dev", open("developer?id=Dev").getDataString());
        assertEquals("https://play.google.com/store/apps/dev?id=12", open("dev?id=12").getDataString());
        assertEquals("http://play.google.com/store/search?q=quran", open("search?q=quran").getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStoreOnlyForAnAppId() {
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is static, so it is set by reflection and restored in finally,
        // keeping later tests unaffected.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            // Only the id survives: &hl=en is dropped from the web link.
            assertEquals("http://www.amazon.com/gp/mas/dl/a.b", open("details?id=a.b&hl=en").getDataString());
            addStore("amzn");
            assertEquals("amzn://apps/a.b", open("details?id=a.b").getDataString());

            // A developer sublink has no form here: nothing starts and a toast says the link
            // cannot open.
            assertNull(open("developer?id=Dev"));
            assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void televisionOpensTheMarketLinkOnlyWhenAnAppTakesIt() {
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // In television mode there is no web fallback; nothing starts until an app takes market:
        // links.
        assertNull(open("details?id=a.b"));
        addStore("market");
        assertEquals("market://details?id=a.b", open("details?id=a.b").getDataString());
    }
}
