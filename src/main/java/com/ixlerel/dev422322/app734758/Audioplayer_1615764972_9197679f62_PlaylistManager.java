/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources and
 * can then save it, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps the value in a field and also commits it to shared preferences,
 * so readStatus and the isLoading, isSaving and isExpanding checks can see it from other
 * components. Results go out as local broadcasts carrying the file name, playlist id or status
 * name, and successful loads and expansions replace the static currentPlaylist. A CANCEL intent is
 * acted on in onStartCommand on the main thread: it sets a flag and cancels the active loader or
 * builder, and the worker checks for that after each step.
 */
package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615764972_9197679f62_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names; getPrefix exposes it so other code can build the
     * same strings.
     */
    private static final String PREFIX = "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.";

    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Keys for intent and broadcast extras; EXTRA_STATUS carries a PlaylistStatus name as text.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Name of the shared preferences file in which setStatus stores the status under the STATUS
     * key.
     */
    private static final String PLAYLIST_STATUS_STORE = "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager";
    private static final String PLAYLIST_STATUS_STORE_KEY_STATUS = "STATUS";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Package code can install a playlist here; the EXPAND and SAVE actions read it, and
     * broadcastLoaded and broadcastExpanded overwrite it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Volatile for the same reason: onStartCommand and onDestroy cancel whichever loader or
     * builder the worker currently holds.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadFromFile; without the extra,
     * onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {

        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audioplayer_1615764972_9197679f62_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1615764972_9197679f62_PlaylistManager() {
        // The name given to the superclass labels the worker thread.
        super("Audioplayer_1615764972_9197679f62_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale file or I/O error, with the status recording which
     * one except on cancel, where LOADING is left standing.
     */
    private Playlist loadFromFile(String playlistFileName, long maxAgeMilli) {

        final PlaylistStatus status;
        // Each call stores a fresh loader in the field so a CANCEL or onDestroy reaches this load
        // and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before opening, so the file's age is measured from the start of
            // the call.
            long now = System.currentTimeMillis();
            loader.open(this, playlistFileName);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: now 10000 and timestamp 4000 give an age of 6000, which is stale for a max
            // age of 5000; a negative age, a timestamp in the future, is also stale.
            long age = now - loader.timestamp;
            if (maxAgeMilli > 0L &&
                (    age < 0
                  || age > maxAgeMilli )) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears of the playlist here; currentPlaylist is set later, in
            // broadcastLoaded.
            Playlist playlist = loader.load(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        this.setStatus(status);
        return null;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_STORE, MODE_PRIVATE);
        return (prefs != null && prefs.contains(PLAYLIST_STATUS_STORE_KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every broadcast method uses it.
        localBroadcastManager =
            LocalBroadcastManager.getInstance(
                this
            );
    }

    @Override
    public void onDestroy() {

        // A loader is not cancelled while the status is SAVING, so a save in progress runs to its
        // end; a pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null &&
            (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the file name is checked, so observers see the request at
            // once.
            setStatus(PlaylistStatus.LOADING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An intent built without the max-age extra gets one day, 86400000 ms.
            long   maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ( playlistFileName == null
                 || "".equals(playlistFileName) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            Playlist playlist = loadFromFile(playlistFileName, maxAgeMilli);
            // Cancellation is checked after the load returns and replaces whatever status
            // loadFromFile set with CANCELLED_LOADING.
            if ( cancelled
                 || (loader  != null && loader.isCancelled())
                 || (builder != null && builder.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if (playlist != null) {
                broadcastLoaded(playlist, playlistFileName);
                return;
            }

            // Reached when loadFromFile returned null without cancellation; the status sent is the
            // one it left, such as NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
            localBroadcastManager.sendBroadcast(broadcast);

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local copy so that replacing the static during the build does not change
            // which playlist is expanded.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so error broadcasts can name the playlist even after the builder has run.
            final String   originalPlaylistId = playlist.id;
            Playlist expandedPlaylist = null;

            // Each resource id defaults to 0 when its extra is missing.
            final int filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String playlistFilename =
                intent.getStringExtra(EXTRA_FILENAME);

            // Only an empty name turns saving off; a null name still lets the flag through, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpansion =
                !"".equals(playlistFilename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {

                    // Stored in the field so that CANCEL and onDestroy can cancel this build.
                    this.builder =
                        new Playlist.PlaylistBuilder(
                            playlist.id,
                            playlist.title
                        );

                    if (builder != null) {
                        String[] files        = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] trackTypes   = resources.getStringArray(typesResId);

                        // Copies the playlist's metadata so the expanded playlist keeps it; only
                        // the tracks come from the resources.
                        builder.description = playlist.description;
                        builder.imageUri = playlist.imageUri;
                        builder.author = playlist.author;
                        builder.link = playlist.link;
                        expandedPlaylist =
                            builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during the build wins over a built playlist and is reported as
            // CANCELLED_EXPANDING.
            if ((builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, receivers of the broadcast and currentPlaylist all get the expanded
                // playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                // The save comes after the expanded broadcast, so the status moves from EXPANDED
                // to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpansion) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {

            // SAVING is set here and again inside savePlaylist once its arguments pass the checks.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static holds; a null playlist or file name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFileName);

        } else if (ACTION_CANCEL.equals(action)) {

            // Intents handled by onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * builder while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ( intent != null
             && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels anything still pending.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {

        if ( playlist == null
             || playlistFileName == null
             || "".equals(playlistFileName)  ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the load loader with one wrapping this playlist; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFileName);
            // SAVED and its broadcast happen only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Every status change goes through here, keeping the field and the stored value in step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        storeStatus(PLAYLIST_STATUS_STORE_KEY_STATUS, status);
    }

    private void storeStatus(String statusKey, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_STORE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String playlistFileName) {

        if (playlist == null) {
            return;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {

        if (playlist == null) {
            return;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static is replaced before receivers are told.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
