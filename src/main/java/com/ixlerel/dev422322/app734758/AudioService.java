/*
 * Runs one MediaPlayer at a time, driven by start commands for play, pause, stop, previous and
 * next. Each play releases the old player, moves the playlist's current index, picks a source and
 * prepares asynchronously; onPrepared starts playback and onCompletion asks the playlist to
 * advance. The state is copied into the playlist so list rows can read it, and each change goes
 * out as a local broadcast. A play request for a playlist the service does not hold is parked: a
 * PendingIntent asks its owner to load it, and handOver resumes through the static instance when
 * it arrives.
 */
package com.ixlerel.dev422322.app734758;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given: bundled assets from the playlist's folder, the
 * cached copy of a remote track when the audio cache holds one, else the remote URL as a stream.
 * Each change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The ordinal order matters: list rows index a string array by it.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * For example the state broadcast's action is ...broadcast.STATE_CHANGED and its extra key
     * ...extra.STATE.
     */
    private static final String ACTION = "com.ixlerel.dev422322.app734758.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev422322.app734758.extra.";
    private static final String BROADCAST = "com.ixlerel.dev422322.app734758.broadcast.";

    /** The running service, which the playlist managers' hooks hand their playlists to. */
    private static AudioService instance;

    /** The track to play when an awaited playlist arrives. */
    public int startIndex;
    /**
     * Cleared by handOver before it plays, so one arrival starts playback at most once.
     */
    private boolean playOnLoad;
    /**
     * Null when nothing is awaited; handOver takes only a playlist with this id.
     */
    private String awaitedPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; it guards seekTo, getDuration and
     * getPosition.
     */
    private boolean prepared;
    /**
     * Set for each track in play: true for a non-asset with no complete cached copy.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so playlists that arrive after the service is gone are
        // dropped by handOver.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing and just returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing index means track 0; play also resets an out-of-range index to 0.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A command without a playlist id, or with the id of the held playlist, plays from the
            // playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: its manager loads it, and the track plays when it arrives.
                awaitedPlaylistId = playlistId;
                startIndex = index;
                playOnLoad = true;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) {
                        // The owner is expected to deliver the playlist through onPlaylistLoaded
                        // or onPlaylistExpanded; with no PendingIntent the request still waits for
                        // an arrival by another path.
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent abandons the wait, so a later arrival of that
                    // playlist is ignored.
                    awaitedPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // Resuming the same paused track continues from its position instead of building a
                // new player; any other index starts fresh.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while Preparing, Stopped or already Paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Whatever index previous() chose inside the playlist is the one played.
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When advance returns false nothing changes here and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Takes an awaited playlist on the main thread, and plays its start track if asked to. */
    private static void handOver(final Playlist arrived) {
        // Posting to the main looper lets managers call the hooks from any thread, and reads the
        // service's fields on the thread that handles start commands.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with another id, or one arriving when nothing is awaited, is ignored
                // and the held playlist stays.
                if (service != null && arrived != null && arrived.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.playlist = arrived;
                    if (service.playOnLoad) {
                        service.playOnLoad = false;
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    /** Plays the track at the index; an invalid index plays the first track. */
    private void play(int index) {
        // With no playlist or an empty one, the current player is left untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The old player is released before the index moves, so its listeners can no longer fire
        // for the new track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Example: a REMOTE track whose shared cache item is kept and whose file exists plays
            // from that file with streaming false; a LIVE track, or one not fully cached, streams
            // from its URI.
            String cached = currentItem.isAsset() ? null : AudioCacheMap.findCachedFile(currentItem.uri);
            streaming = !currentItem.isAsset() && cached == null;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, an empty folder meaning the
                // asset root. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
            // Listeners hear of the new track and its title before the state moves to Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad source or a player in the wrong state all end in fail, which
            // stops and reports the track's title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A prepared track starts at once; there is no prepared but paused state.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the playlist has no next track, playback stops and Stopped is broadcast.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail() {
        String title = getTrackTitle();
        stop();
        // Sent after stop, so listeners see the Stopped state before the error message.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so hasTrack is false after every release.
        prepared = false;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped without a broadcast.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so AudioListAdapter rows can show playback state without
            // asking the service.
            playlist.state = newState;
        }
        // The state travels by its enum name, which receivers can turn back with valueOf.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether the current track plays from the network rather than a local file. */
    public boolean isStreaming() {
        // False while paused or preparing, even for a remote track.
        return isPlaying() && streaming;
    }

    /** Whether a track is ready in the player. */
    public boolean hasTrack() {
        // Stays true while paused, since only release clears it.
        return prepared;
    }

    public String getTrackTitle() {
        return currentItem == null ? "" : currentItem.title;
    }

    /** The length of the track in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The playing position in milliseconds, -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Whether an awaited playlist starts playing when it arrives. */
    public void setPlayOnLoad(boolean playOnLoad) {
        // Setting false lets an awaited playlist be taken without starting playback.
        this.playOnLoad = playOnLoad;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
