/*
 * Tests the second dashboard player, whose list holds bundled tracks, a remote track, the two
 * episodes of the host's feed and a live stream. Each test opens it from dashboard position 1
 * through the shared host. It then checks playback, shuffle and repeat, feed refresh, sharing,
 * track info, ringtone setting, caching and row actions against the audio and cache services, the
 * saved playlist file and the screen. Row long-press actions are chosen by group number, and what
 * each group does is what the assertions show.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audioplayer1615Test {

    /**
     * Row 2 of this list already plays this URL, as the share text in sharesATrack shows.
     */
    private static final String REMOTE = AudioPlayerHost.BASE + "/audio/remote.ogg";

    private AudioPlayerHost host;
    private ActivityController<Audioplayer_1615764972_9197679f62> controller;
    private Audioplayer_1615764972_9197679f62 player;

    @Before
    public void openFromDashboard() throws Exception {
        host = new AudioPlayerHost();
        controller = host.open(1, Audioplayer_1615764972_9197679f62.class);
        player = controller.get();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void showsTheTracksWithTheFeedExpandedAndTheControls() {
        // Only the first four titles are compared; the last two count only toward the length.
        String[] titles = {"Low Tone", "High Tone", "Remote Tone", "Episode 1", "Episode 2", "Live Stream"};
        assertEquals(titles.length, host.list().getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(player.getString(R.string.no_track), host.text(R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());
        // The expanded playlist is written to this file on opening, and the refresh tests read it
        // back.
        assertTrue(player.getFileStreamPath("Audioplayer_1615764972_9197679f62_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        host.playRow(0);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Low Tone", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        // The two-second media length shows as 0:02.
        assertEquals("0:02", host.text(R.id.time_total));
        // Index 2 of the states array is the status text expected on a playing row.
        assertEquals(player.getResources().getStringArray(R.array.audio_playback_states)[2],
                ((TextView) host.row(0).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() throws Exception {
        // Robolectric's player throws for this source, so playing row 2 ends Stopped with the
        // failure text in the title field.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        host.playRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(player.getString(R.string.unable_to_play_track, "Remote Tone"), host.text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() throws Exception {
        host.playRow(0);
        host.click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        host.click(R.id.next);
        assertEquals("High Tone", host.audioService.getTrackTitle());
        host.click(R.id.prev);
        assertEquals("Low Tone", host.audioService.getTrackTitle());

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf((SeekBar) player.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar) player.findViewById(R.id.seekbar), 1500, true);
        host.settle();
        // 1500 ms is shown as 0:01, so the current time counts whole seconds only.
        assertEquals(1500, host.audioService.getPosition());
        assertEquals("0:01", host.text(R.id.time_current));

        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aFinishedTrackGivesWayToTheNext() throws Exception {
        host.playRow(3);
        // Idling past the 2000 ms length ends Episode 1, and the next row, Episode 2, becomes
        // current.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("Episode 2", host.audioService.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossStarts() throws Exception {
        host.click(R.id.indicator_shuffle);
        assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator alone gives single-track repeat, as its toast shows; the menu then
        // sets all tracks, which is the mode that survives the restart.
        host.click(R.id.indicator_repeat);
        assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        player = host.open(1, Audioplayer_1615764972_9197679f62.class).get();
        host.playRow(0);
        Playlist playlist = host.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The same playlist object changes in place when shuffle is turned off from the menu.
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        int fetches = host.server.hits.get();
        MenuItem refresh = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        player.onOptionsItemSelected(refresh);
        // While the feed is fetched, the refresh item shows an action view, which is cleared when
        // the refresh ends; exactly one more request reaches the server.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(fetches + 1, host.server.hits.get());
        assertEquals(6, host.list().getAdapter().getItemCount());
    }

    @Test
    public void aRefreshWhoseFeedCannotBeReadKeepsTheEarlierEpisodes() throws Exception {
        File saved = player.getFileStreamPath("Audioplayer_1615764972_9197679f62_playlist.json");
        String before = TextFiles.read(saved);
        // With the feed gone the refresh fails, and the list, its episodes and the saved playlist
        // file must stay as they were.
        host.server.remove("/audio/feed.xml");
        MenuItem refresh = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        player.onOptionsItemSelected(refresh);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) host.row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(before, TextFiles.read(saved));
    }

    @Test
    public void goToCurrentTrackAndShareWhatIsPlaying() throws Exception {
        host.menu(R.id.goto_current_track);
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.playRow(1);
        host.menu(R.id.share);
        // Sharing what plays sends ACTION_SEND with the title of the current track.
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(player.getString(R.string.listening_to, "High Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrack() throws Exception {
        host.rowAction(2, 4);
        Intent share = shadowOf(player).getNextStartedActivity();
        // A remote row's share text is its title followed by its URL.
        assertEquals(player.getString(R.string.listening_to, "Remote Tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        // Robolectric's retriever gets an artist and a year for the remote URL but no album, so
        // DescriptorTask turns that tag into an empty string, and the album view is expected to be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        host.rowAction(2, 6);
        assertEquals("Local Artist", host.infoText(R.id.artist_text).getText().toString());
        assertEquals("2026", host.infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, host.infoText(R.id.album_text).getVisibility());
        host.closeTrackInfo();

        host.rowAction(0, 6);
        assertEquals("Low Tone", host.infoText(R.id.title_text).getText().toString());
        assertEquals("A bundled tone of one second.", host.infoText(R.id.description_text).getText().toString());
        host.closeTrackInfo();

        // Row 5 is the live stream; its info comes from the status page the host serves at
        // /7.html, and the title and listener assertions expect that page's values.
        host.rowAction(5, 6);
        assertTrue(host.infoText(R.id.title_text).getText().toString().endsWith("Evening News"));
        String stream = host.infoText(R.id.shoutcast_text).getText().toString();
        assertTrue(stream, stream.startsWith(player.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(player.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void aBadStatusPageIsToldOnceAndNotAskedAgain() throws Exception {
        // A separate server, closed by try-with-resources, so its hit count covers only this
        // status page.
        try (LocalServer station = new LocalServer()) {
            station.serve("/7.html", "text/html", "<html>no status here</html>".getBytes("UTF-8"));
            AudioItem live = ((AudioListAdapter) host.list().getAdapter()).getItem(5);
            // The live row now points at the second server, whose /7.html holds no status.
            live.uri = station.url("/live");
            host.rowAction(5, 6);
            assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The bad page is both reported by a toast and remembered by its URI in lastBadHtml.
            assertEquals(live.uri, player.lastBadHtml);

            // Asking again must not fetch: the hit count stays 1 and the stream section is hidden.
            host.rowAction(5, 6);
            assertEquals(1, station.hits.get());
            assertEquals(View.GONE, host.infoText(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void setsARingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Broadcasts broadcasts = new Broadcasts("com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET");
        // Write-settings is denied first, so group 1 shows a dialog whose positive button opens
        // the system write-settings screen for a result.
        host.allowWriteSettings(false);
        host.rowAction(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(player).getNextStartedActivityForResult().intent.getAction());

        host.allowWriteSettings(true);
        // The result of that screen is delivered by hand after the permission is allowed; the
        // storage permission is then asked with request code 1.
        player.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.ogg");
        assertTrue(ringtone.exists());
        // The copied file is the first path the stub media provider received, and the default
        // ringtone is expected at row 1 of the external audio URI.
        assertEquals(ringtone.getPath(), media.paths.get(0));
        assertNotNull(broadcasts.last("com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET"));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE)));

        // With both permissions in place, group 3 writes the second track to the alarms folder.
        host.rowAction(1, 3);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.ogg").exists());
    }

    @Test
    public void downloadThenDeleteTheCachedCopy() throws Exception {
        // Before the download the row offers no group 19; after it, group 12 is gone and group 19
        // is offered.
        assertFalse((host.rowMenuItem(2, 19) != null));
        host.rowAction(2, 12);
        String path = host.cacheService.getItemPath(REMOTE);
        assertTrue(new File(path).exists());
        assertTrue(host.cacheService.isItemCached(REMOTE));
        assertFalse((host.rowMenuItem(2, 12) != null));
        assertTrue((host.rowMenuItem(2, 19) != null));

        host.rowAction(2, 19);
        // The file may still exist after one settle, so it is polled for up to 100 rounds.
        for (int i = 0; i < 100 && new File(path).exists(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isItemCached(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        host.rowAction(2, 11);
        assertTrue(host.cacheService.isItemCached(REMOTE));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Remote Tone", host.audioService.getTrackTitle());
        // Group 11 downloads the remote track and plays it from the cache, so it is not streaming.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String episode = AudioPlayerHost.BASE + "/audio/episode2.ogg";
        // The menu item is built by contextItem rather than taken from the row's menu, with the
        // row position as its item id.
        player.onContextItemSelected(contextItem(4, 12));
        host.services.deliver();
        // Polls up to 500 times 10 ms until the episode 2 transfer reports DOWNLOADING; only then
        // is group 13 offered and chosen.
        for (int i = 0; i < 500 && host.cacheService.getCacheItem(episode).status != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue((host.rowMenuItem(4, 13) != null));
        player.onContextItemSelected(contextItem(4, 13));
        host.services.deliver();
        // Opening the server after the cancel lets any still-running transfer go on, so CANCELLED
        // and not cached show that the cancel held.
        host.server.open();
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cacheService.getCacheItem(episode).status);
        assertFalse(host.cacheService.isItemCached(episode));
    }

    private MenuItem contextItem(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(player);
        // Puts the row position in the item id and the action in the group id.
        return menu.add(group, position, 0, "");
    }

    @Test
    public void rowActionsPauseRestartAndStopThePlayingTrack() throws Exception {
        host.playRow(0);
        // A playing row offers no group 14; groups 16 and 15 pause and resume it.
        assertFalse((host.rowMenuItem(0, 14) != null));
        host.rowAction(0, 16);
        assertTrue(host.audioService.isPaused());
        host.rowAction(0, 15);
        assertTrue(host.audioService.isPlaying());
        // After 800 ms of play, group 18 sets the position to 0 and group 17 stops; group 14 on
        // another row plays that row.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        host.rowAction(0, 18);
        assertEquals(0, host.audioService.getPosition());
        host.rowAction(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        host.rowAction(1, 14);
        assertEquals("High Tone", host.audioService.getTrackTitle());
    }

    @Test
    public void settingsScreenSetsTheCacheSettings() throws Exception {
        host.menu(R.id.settings);
        Intent open = shadowOf(player).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        CustomCheckboxPreference keep = (CustomCheckboxPreference) settings.findPreference("keep_cache");
        // Unchecking keep_cache changes isCacheAllowed at once, without reopening anything.
        assertTrue(ConnectionChecker.isCacheAllowed());
        keep.setChecked(false);
        assertFalse(ConnectionChecker.isCacheAllowed());
        assertNotNull(settings.findPreference("auto_download"));
        // The first row's title may wrap, having more than one max line.
        View row = settings.getListView().getAdapter().getView(0, null, settings.getListView());
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);
    }
}
