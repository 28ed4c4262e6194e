package com.ixlerel.dev422322.app734758;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host only: runs an audio player as Android would. Its services are created, bound and
 * started by the host; the media player is Robolectric's (every track lasts two seconds); the
 * remote track, podcast feed and live stream of the track arrays are served on 127.0.0.1:47347,
 * where the second episode stops halfway until the server is opened.
 */
final class AudioPlayerHost implements AutoCloseable {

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

    AudioPlayerHost() throws Exception {
        server = new LocalServer(47347)
                .serve("/audio/remote.ogg", "audio/ogg", audio)
                .serve("/audio/episode1.ogg", "audio/ogg", audio)
                .serve("/audio/episode2.ogg", "audio/ogg", new byte[3 * 1024 * 1024], 2 * 1024 * 1024)
                .serve("/audio/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"))
                .serve("/live", "audio/mpeg", audio)
                .serve("/7.html", "text/html", "<html><body>3,1,9,50,2,128,Evening News</body></html>".getBytes("UTF-8"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheService.registerCacheMap(AudioCacheMap.SHARED_CACHE_FILE, null);
        audioService = bind(AudioService.class, new Intent("com.ixlerel.dev422322.app734758.audio.action.START", null, app, AudioService.class));
        cacheService = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private <T extends Service> T bind(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.adopt(controller);
        services.bindOnly(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Opens the dashboard item at the position, as a user taps it. */
    <A extends Activity> ActivityController<A> open(int position, Class<A> player) throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        ActivityController<A> controller = Robolectric.buildActivity(player, shadowOf(dashboard).getNextStartedActivity()).setup();
        settle();
        return controller;
    }

    /** Runs the started services, background tasks and main thread until all is done. */
    void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            services.runAll();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        services.runAll();
    }

    @Override
    public void close() {
        server.close();
    }
}
