/*
 * Robolectric tests of the Dashboard_000 activity. Each test starts a fresh activity and taps list
 * items or the toolbar. It then reads back the intent the activity started: an email, a store
 * page, a share chooser or another activity. The last test measures ColumnGridLayoutManager column
 * counts for given widths. NavigationState.selectedPosition is static and outlives a single test,
 * so the tests that depend on it set it themselves first.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 dashboard;
    private RecyclerView recycler;

    @Before
    public void startDashboard() {
        dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Runs the work posted to the main thread, such as the first layout, so view holders exist
        // before the tests look them up.
        ShadowLooper.idleMainLooper();
        recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
    }

    /**
     * Clicks the laid-out item at the adapter position and returns the next intent the dashboard
     * started, or null if none. Each call takes that intent off the shadow's queue, so a second
     * tap reads only its own result.
     */
    private Intent tapItem(int position) {
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void listsItsFiveItems() {
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The count is fixed at 5, while the loop checks one title per entry of the string array
        // at the same position.
        assertEquals(5, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.getSupportActionBar().getTitle());
    }

    @Test
    public void emailItemSendsThePresetEmail() {
        // Position 3 is the email item.
        Intent email = tapItem(3);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + dashboard.getString(R.string.Email_1590272811_cab40a1bd8_address), email.getDataString());
        assertEquals(dashboard.getString(R.string.Email_1590272811_cab40a1bd8_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(dashboard.getString(R.string.Email_1590272811_cab40a1bd8_text), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeItemOpensTheMarketLinkElseItsWebFallback() {
        String sublink = dashboard.getString(R.string.Googleplay_1615765030_2a9d207a59_sublink);
        // No activity handles the market scheme yet, so the tap falls back to the web address
        // built from the same sublink.
        assertEquals("http://play.google.com/store/apps/" + sublink, tapItem(4).getDataString());

        // Registers an activity with a VIEW filter for the market scheme and default category, so
        // the second tap can resolve a market intent and uses it instead.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(dashboard.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(dashboard.getPackageManager()).addIntentFilterForActivity(store, market);
        assertEquals(Uri.parse("market://" + sublink), tapItem(4).getData());
    }

    @Test
    public void shareActionSendsTheAppsNameAndStorePage() {
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // The share goes through a chooser whose title is the share_using string and whose
        // EXTRA_INTENT holds the plain-text share itself.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(dashboard.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(dashboard.getString(R.string.app_name) + " http://play.google.com/store/apps/details?id="
                + dashboard.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void activityItemOpensItsActivityAndResetsTheSelection() {
        // Starting from 3 shows that the tap resets the selection to 0.
        NavigationState.selectedPosition = 3;
        assertEquals(Audioplayer_1589235698_6bc92738ff.class.getName(), tapItem(0).getComponent().getClassName());
        assertEquals(0, NavigationState.selectedPosition);

        // Until the next layout, the items of a changed list have no position: a tap opens nothing.
        View item = recycler.findViewHolderForAdapterPosition(0).itemView;
        // Without idling the looper, no new layout runs, so the holder's adapter position stays
        // unknown and the click is ignored.
        recycler.getAdapter().notifyDataSetChanged();
        // Setting 3 again proves that the ignored tap leaves the selection untouched.
        NavigationState.selectedPosition = 3;
        item.performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(3, NavigationState.selectedPosition);
    }

    /**
     * Gives a detached RecyclerView a width of widthDp converted to pixels by the display density,
     * then reads the span count a new manager chooses. The manager starts from the dashboard's
     * default column count, and the view's height is irrelevant. At density 2, 1080dp becomes 2160
     * pixels.
     */
    private int columnsForWidth(int widthDp) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(dashboard, dashboard.getLayoutColumns());
        RecyclerView view = new RecyclerView(dashboard);
        view.layout(0, 0, Math.round(widthDp * dashboard.getResources().getDisplayMetrics().density), 100);
        manager.onAttachedToWindow(view);
        // A second attach must not change the count the first one chose.
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void gridColumnCountFollowsTheWidth() {
        // The reference is 4 columns of 180dp: a 1080dp page fits 6 columns of 180dp.
        assertEquals(6, columnsForWidth(1080));
        // The same count on each attach, never fewer columns than the default, and the default
        // before the first layout.
        assertEquals(4, columnsForWidth(320));
        // 320dp fits fewer than four 180dp columns, so its 4 comes from the default floor, not
        // from the width.
        assertEquals(4, columnsForWidth(0));
    }
}
