/*
 * Robolectric tests of Playlist navigation and of the playlist manager services, which ServiceHost
 * runs inside the test. manage makes a Broadcasts recorder, starts one manager action with the
 * given extras, and lets ServiceHost deliver it and drain every worker and the main looper. Its
 * last(action) then gives that job's latest broadcast of a kind. The manager keeps the current
 * playlist as static state, set and read through setCurrentPlaylist and getCurrentPlaylist, and
 * stores each job's outcome as a PlaylistStatus read by status(). Later tests cover expansion into
 * a waiting AudioService and podcast feed rows served by LocalServer.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of the manager's action and broadcast names; extras use the shorter EXTRA prefix.
     */
    private static final String MANAGER = "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * Prefix of the audio service's extras, such as PLAYLIST_ID.
     */
    private static final String AUDIO_EXTRA = "com.ixlerel.dev422322.app734758.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks t0.ogg, t1.ogg and so on, passing the file names for the first
     * three arrays.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        Playlist playlist = tracks(3);
        // At the last of three tracks with no repeat, a completed track does not advance: advance
        // returns false and the index stays 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays the track on completion, yet a manual skip from the last track is
        // refused.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // Three manual advances over three shuffled tracks must reach three distinct indices, so
        // each track plays once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
    }

    private Broadcasts manage(String action, Intent extras) throws Exception {
        // Made before the start so it catches every broadcast of this job.
        Broadcasts broadcasts = new Broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.ERROR");
        ServiceHost host = new ServiceHost();
        // The extras are copied into a new intent that gets the action and the manager class.
        app.startService(new Intent(extras).setAction(MANAGER + "action." + action)
                .setClass(app, Audioplayer_1615764972_9197679f62_PlaylistManager.class));
        host.runAll();
        return broadcasts;
    }

    private PlaylistStatus status() {
        return Audioplayer_1615764972_9197679f62_PlaylistManager.readStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackWhileYoungerThanTheAgeLimit() throws Exception {
        Playlist saved = tracks(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        // SAVE writes whatever playlist is current: two tracks, index 1, ALL_TRACKS.
        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist(saved);
        manage("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the playlist checked after LOAD can only come from the file.
        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist(null);
        // A 60000 ms age limit, which a file saved moments ago passes.
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertNotNull(manage("LOAD", load).last(MANAGER + "broadcast.PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1615764972_9197679f62_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals("list", loaded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());

        JSONObject json = new JSONObject(TextFiles.read(app.getFileStreamPath(FILE)));
        // Backdates the saved time to 120000 ms ago, twice the limit, so the same load now reports
        // STALE.
        TextFiles.write(app.getFileStreamPath(FILE), json.put("saved", System.currentTimeMillis() - 120000L).toString());
        assertEquals(PlaylistStatus.STALE.name(), manage("LOAD", load).last(MANAGER + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        // A limit of 0 loads the stale file anyway, so zero means no age limit.
        assertNotNull(manage("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))
                .last(MANAGER + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void managerRecordsHowEachJobEnded() throws Exception {
        // A missing file ends as NOT_FOUND; text that is not JSON ends as ERROR_LOADING.
        manage("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        TextFiles.write(app.getFileStreamPath("broken.json"), "not json");
        manage("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A failed load leaves no loading flag set.
        assertFalse(Audioplayer_1615764972_9197679f62_PlaylistManager.isLoading(app));
        // The other player's manager class, given the same broken file, must also end with nothing
        // loading or expanding.
        app.startService(Audioplayer_1589235698_6bc92738ff_PlaylistManager.createLoadIntent(app, "broken.json"));
        new ServiceHost().runAll();
        assertFalse(Audioplayer_1589235698_6bc92738ff_PlaylistManager.isLoadingOrExpanding(app));

        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist(tracks(1));
        // SAVE without a FILENAME extra ends as ERROR_SAVING.
        manage("SAVE", new Intent());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND with no current playlist sends the ERROR broadcast and records ERROR_EXPANDING.
        assertNotNull(manage("EXPAND", new Intent()).last(MANAGER + "broadcast.ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(Audioplayer_1615764972_9197679f62_PlaylistManager.isSaving(app));
    }

    @Test
    public void anAudioServiceAwaitingThePlaylistGetsItExpanded() throws Exception {
        // Created directly rather than through ServiceHost, so a play start can reach it first.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A play start naming PLAYLIST_ID list leaves the service waiting for that playlist.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AUDIO_EXTRA + "PLAYLIST_ID", "list"), 0, 1);
        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist(tracks(1));
        // After this expansion the service holds 3 tracks.
        manage("EXPAND", chimes(new Intent()));
        assertEquals(3, service.getPlaylist().size());

        // A second start, id 2, asks for other; the other player's manager then expands an empty
        // playlist with the same chimes, and the service receives it too.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AUDIO_EXTRA + "PLAYLIST_ID", "other"), 0, 2);
        Audioplayer_1589235698_6bc92738ff_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        app.startService(chimes(new Intent(Audioplayer_1589235698_6bc92738ff_PlaylistManager.getPrefix() + "action.EXPAND", null,
                app, Audioplayer_1589235698_6bc92738ff_PlaylistManager.class)));
        new ServiceHost().runAll();
        assertEquals("other", service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().size());
    }

    /** The expand extras that name the other player's three bundled chimes. */
    private static Intent chimes(Intent intent) {
        // Each extra carries an array resource id, not the values.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_types);
    }

    @Test
    public void feedRowsExpandIntoTheirEpisodes() throws Exception {
        // try-with-resources closes LocalServer when the test ends.
        try (LocalServer server = new LocalServer()) {
            server.serve("/feed.xml", "application/rss+xml", AudioPlayerHost.FEED.getBytes("UTF-8"));
            String[] files = {"a.ogg", server.url("/feed.xml"), "http://x/live"};
            String[] types = {"asset", "podcast", "live"};
            Playlist playlist = new Playlist.PlaylistBuilder("feed", "Feed").addTracks(files, files, files, types).build();

            // One asset row, the feed row expanded into two episodes, and the live row: 1 + 2 + 1
            // = 4.
            assertEquals(4, playlist.size());
            assertEquals("Episode 1", playlist.getItem(1).title);
            // Episode URIs come from the feed text, based on AudioPlayerHost.BASE, not on the
            // local server's address.
            assertEquals(AudioPlayerHost.BASE + "/audio/episode2.ogg", playlist.getItem(2).uri);
            assertTrue(playlist.getItem(2).isRemote());
            // The live row stays a single item whose source reports live.
            assertTrue(playlist.getItem(3).source.isLive());
            assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1615764972_9197679f62_track_types,
                    R.array.Audioplayer_1615764972_9197679f62_track_files));
        }
    }
}
