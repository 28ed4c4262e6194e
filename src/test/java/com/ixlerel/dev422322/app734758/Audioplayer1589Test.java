/*
 * Tests the first dashboard player, a list of three tracks, through the shared host. Each test
 * opens it from dashboard position 0, then taps rows, controls and menus and checks the audio
 * service, the cache service and the screen. Row long-press actions are picked by group number,
 * and the assertions show what each group does, such as caching, deleting, sharing or setting a
 * sound.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audioplayer1589Test {

    /**
     * The host serves this URL; makeRemote points a row at it.
     */
    private static final String REMOTE = AudioPlayerHost.BASE + "/audio/remote.ogg";

    private AudioPlayerHost host;
    private ActivityController<Audioplayer_1589235698_6bc92738ff> controller;
    private Audioplayer_1589235698_6bc92738ff player;

    @Before
    public void openFromDashboard() throws Exception {
        host = new AudioPlayerHost();
        controller = host.open(0, Audioplayer_1589235698_6bc92738ff.class);
        player = controller.get();
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** Makes the row a remote track, as a podcast entry would be, for the download actions. */
    private void makeRemote(int position) {
        // Changes the adapter's item in place, so the row's menu is built for a remote track on
        // the next long-press.
        AudioItem item = ((AudioListAdapter) host.list().getAdapter()).getItem(position);
        item.uri = REMOTE;
        item.source = AudioItem.Source.REMOTE;
    }

    @Test
    public void showsItsTracksAndControlsWithoutRefresh() {
        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals("Third Chime", ((TextView) host.row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(player.getString(R.string.no_track), host.text(R.id.track_title));
        assertNull(((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        // Next and prev move through the list order, from the first track to the second and back.
        host.playRow(0);
        assertTrue(host.audioService.isPlaying());
        assertEquals("First Chime", host.text(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(R.id.play);
        host.click(R.id.next);
        assertEquals("Second Chime", host.audioService.getTrackTitle());
        host.click(R.id.prev);
        assertEquals("First Chime", host.audioService.getTrackTitle());
        // 500 ms of the two-second track pass before the seek, so the move to 1200 ms is a jump
        // forward from the playing position.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.settle();
        assertEquals(1200, host.audioService.getPosition());
        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossStarts() throws Exception {
        host.click(R.id.indicator_shuffle);
        assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_single);
        // Destroying the screen and opening it again checks that the modes come back from saved
        // state, not from the old activity.
        controller.pause().stop().destroy();

        host.open(0, Audioplayer_1589235698_6bc92738ff.class);
        host.playRow(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // 2100 ms passes the 2000 ms track length; with one-track repeat, the same track is still
        // current afterwards.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("Second Chime", host.audioService.getTrackTitle());
    }

    @Test
    public void goToCurrentTrackAndShares() throws Exception {
        host.menu(R.id.goto_current_track);
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.playRow(2);
        host.menu(R.id.share);
        assertEquals(player.getString(R.string.listening_to, "Third Chime"),
                shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 0 shares that row's title, not the third track that is playing.
        host.rowAction(0, 4);
        assertEquals(player.getString(R.string.listening_to, "First Chime"),
                shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfo() throws Exception {
        host.rowAction(1, 6);
        assertEquals("Second Chime", host.infoText(R.id.title_text).getText().toString());
        assertEquals("A higher bundled chime.", host.infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void setsNotificationAndAlarmSounds() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.allowWriteSettings(true);
        host.rowAction(0, 2);
        // Group 2 first asks for storage with request code 2; the result is then delivered by hand
        // after granting.
        assertEquals(2, shadowOf(player).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime1.ogg").exists());
        // Group 3 then writes the third track's file to the alarms folder, the permission being
        // already granted.
        host.rowAction(2, 3);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime3.ogg").exists());
    }

    @Test
    public void downloadsPlaysAndDeletesARemoteTrack() throws Exception {
        makeRemote(1);
        // Group 12 caches the remote URL; group 19 deletes it, and the delete is polled for up to
        // 100 rounds since it may finish after settle.
        host.rowAction(1, 12);
        assertTrue(host.cacheService.isItemCached(REMOTE));
        host.rowAction(1, 19);
        for (int i = 0; i < 100 && host.cacheService.isItemCached(REMOTE); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertFalse(host.cacheService.isItemCached(REMOTE));
        // Group 11 downloads and plays; playing the cached copy means no streaming, and the title
        // stays the row's own.
        host.rowAction(1, 11);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Second Chime", host.audioService.getTrackTitle());
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String episode = AudioPlayerHost.BASE + "/audio/episode2.ogg";
        AudioItem item = ((AudioListAdapter) host.list().getAdapter()).getItem(0);
        item.uri = episode;
        item.source = AudioItem.Source.REMOTE;
        // The download is started directly and delivered, so the stalled episode 2 transfer is
        // under way before group 13 cancels it; opening the server afterwards lets it finish if
        // the cancel did not stop it.
        host.cacheService.downloadFile(episode);
        host.services.deliver();
        host.rowAction(0, 13);
        host.server.open();
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cacheService.getCacheItem(episode).status);
    }

    @Test
    public void anAutoPlayTrackPlaysOnOpeningAndNotAgainOnRotation() throws Exception {
        // AutoPlayTrack 1 selects the second track, as the title check shows.
        Intent launch = new Intent(player.getIntent()).putExtra("AutoPlayTrack", 1);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1589235698_6bc92738ff.class, launch).setup();
        host.player = controller.get();
        host.settle();
        assertEquals("Second Chime", host.audioService.getTrackTitle());

        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // Recreating after 900 ms must not restart the track: a position of at least 900 shows the
        // auto-play extra was not acted on again.
        controller.recreate();
        host.player = controller.get();
        host.settle();
        assertTrue(host.audioService.getPosition() >= 900);
    }

    @Test
    public void restartGoesBackToTheStart() throws Exception {
        host.playRow(0);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // Group 18 puts the playing track back to 0 ms; group 17 stops it.
        host.rowAction(0, 18);
        assertEquals(0, host.audioService.getPosition());
        host.rowAction(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void theOtherPlayersPlaybackLeavesThisScreenUnchanged() throws Exception {
        // Opening the second player makes it the host's player, so playRow and text act on it,
        // while the first screen is read through its own field.
        Audioplayer_1615764972_9197679f62 podcasts = host.open(1, Audioplayer_1615764972_9197679f62.class).get();
        host.playRow(0);
        assertEquals("Low Tone", host.text(R.id.track_title));

        assertEquals(player.getString(R.string.no_track), ((TextView) player.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, podcasts.findViewById(R.id.pause).getVisibility());
    }
}
