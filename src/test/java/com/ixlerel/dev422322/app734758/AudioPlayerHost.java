/*
 * Builds the setting for the player tests: a local server on a fixed port, a two-second media
 * player, the audio and cache services bound to the application, and helpers that open a player
 * from the dashboard and drive its rows, menus and dialogs. Each helper that acts on the screen
 * ends in settle, which alternates running service work, short sleeps for background threads and
 * idling the main looper, so the assertions see the results. The player field is what row, text
 * and click act on, so a test that builds a player itself must set it.
 */
package com.ixlerel.dev422322.app734758;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Test host only: runs an audio player as Android would. Its services are created, bound and
 * started by the host; the media player is Robolectric's (every track lasts two seconds); the
 * remote track, podcast feed and live stream of the track arrays are served on 127.0.0.1:47347,
 * where the second episode stops halfway until the server is opened.
 */
final class AudioPlayerHost implements AutoCloseable {

    /**
     * The port is fixed so the feed's enclosure URLs and the track arrays point at this server;
     * close must run after each test so the port can be bound again.
     */
    static final String BASE = "http://127.0.0.1:47347";
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>"
            + "<item><title>Episode 1</title><description>The first.</description>"
            + "<enclosure url=\"" + BASE + "/audio/episode1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode 2</title><description>The second.</description>"
            + "<enclosure url=\"" + BASE + "/audio/episode2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost services = new ServiceHost();
    final LocalServer server;
    final byte[] audio = new byte[4096];
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** The player that {@link #open} opened last. */
    Activity player;

    AudioPlayerHost() throws Exception {
        server = new LocalServer(47347)
                .serve("/audio/remote.ogg", "audio/ogg", audio)
                .serve("/audio/episode1.ogg", "audio/ogg", audio)
                .serve("/audio/episode2.ogg", "audio/ogg", new byte[3 * 1024 * 1024], 2 * 1024 * 1024)
                .serve("/audio/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"))
                .serve("/live", "audio/mpeg", audio)
                .serve("/7.html", "text/html", "<html><body>3,1,9,50,2,128,Evening News</body></html>".getBytes("UTF-8"));
        // Every data source reports a length of 2000 ms and no preparation delay, so tracks show
        // 0:02 and idling just over 2000 ms ends one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheService.registerCacheMap(AudioCacheMap.SHARED_CACHE_FILE, null);
        audioService = bind(AudioService.class, new Intent("com.ixlerel.dev422322.app734758.audio.action.START", null, app, AudioService.class));
        cacheService = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private <T extends Service> T bind(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.adopt(controller);
        services.bindOnly(intent);
        // Robolectric then answers bindService for this intent with this instance's binder, so the
        // activities bind to the same service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Opens the dashboard item at the position, as a user taps it. */
    <A extends Activity> ActivityController<A> open(int position, Class<A> player) throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Idling lets the dashboard list lay out; without it, the view holder at the position may
        // be null.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The player is built from the intent the dashboard started, just as the tap would launch
        // it.
        ActivityController<A> controller = Robolectric.buildActivity(player, shadowOf(dashboard).getNextStartedActivity()).setup();
        this.player = controller.get();
        settle();
        return controller;
    }

    RecyclerView list() {
        return (RecyclerView) player.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        player.findViewById(id).performClick();
        settle();
    }

    void playRow(int position) throws Exception {
        row(position).performClick();
        settle();
    }

    void menu(int id) throws Exception {
        ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The action of the group in the row's long-press menu, or null. */
    MenuItem rowMenuItem(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(player);
        row(position).createContextMenu(menu);
        MenuItem action = null;
        // If several items share the group, the last one wins; the result is null if the row's
        // menu has none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                action = menu.getItem(i);
            }
        }
        return action;
    }

    /** Long-presses the row and picks the action of the group; track info (6) is waited for. */
    void rowAction(int position, int group) throws Exception {
        MenuItem action = rowMenuItem(position, group);
        assertNotNull("no action of group " + group, action);
        // The toast count is taken before the action, so a new toast can end the wait below.
        int toasts = ShadowToast.shownToastCount();
        player.onContextItemSelected(action);
        settle();
        // Track info is loaded off the main thread, so for group 6 this polls up to 200 rounds of
        // 10 ms plus settle, until an AlertDialog is shown or a toast reports a failure.
        for (int i = 0; group == 6 && i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            settle();
        }
    }

    /** A text of the track info dialog. */
    TextView infoText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Robolectric's showDialog prepares a managed dialog only when it creates it. */
    void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the managed dialog makes the next track info create it again, and so fill in
        // the new texts.
        player.removeDialog(2);
    }

    void allowWriteSettings(boolean allowed) {
        // Denial is set as MODE_ERRORED, so the player sees write-settings as refused rather than
        // as the default mode.
        shadowOf((AppOpsManager) player.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), player.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the started services, background tasks and main thread until all is done. */
    void settle() throws Exception {
        // Five rounds of run, 20 ms sleep and idle, at least 100 ms in all, give background
        // threads time to post back and the main thread time to handle what they post.
        for (int i = 0; i < 5; i++) {
            services.runAll();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A last run picks up service starts posted during the final idle.
        services.runAll();
    }

    @Override
    public void close() {
        server.close();
    }
}
