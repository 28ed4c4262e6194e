/*
 * An IntentService that loads, saves and expands a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step first records a PlaylistStatus through setStatus, which
 * keeps it in a field and commits it to SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can check progress from any ContextWrapper without the service instance. A
 * successful load stores its result in the static currentPlaylist; expansion reads that playlist,
 * rebuilds it with extra tracks from resource string arrays and replaces it, and saving writes it
 * to a file. Cancel intents are acted on in onStartCommand on the main thread, where they flag the
 * running loader and expander instead of waiting behind queued work.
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

public class Audioplayer_1589235698_6bc92738ff_PlaylistManager extends IntentService {

	/**
	 * Holds the value last passed to setStatus; broadcastError and onDestroy read it, so volatile
	 * keeps the worker thread's writes visible to them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread replaces these, while onStartCommand and onDestroy on the
	 * main thread read them to cancel the current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand assigns it, to true, so every later load or expand on this service
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance and is shared with the static getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix for the action and broadcast names; receivers must build their filters from the same
	 * value to match.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.";
	}

	/**
	 * Preference file shared by saveStatus and readStatus; the status is stored under KEY_STATUS
	 * as the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast when loading, expanding or saving fails or is cancelled */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Extras use their own prefix, distinct from getPrefix, so senders must use these constants
	 * rather than build the names.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.STATUS";
	/** For expansion */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev422322.app734758.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Default maximum age of the loaded data, used when the load intent does not give one */
	private static final long DEFAULT_UPDATE_AGE_MILLISECS = 86400000;
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1589235698_6bc92738ff_PlaylistManager() {
		super("Audioplayer_1589235698_6bc92738ff_PlaylistManager");
	}
	
	/**
	 * Passing 0 makes loadPlaylist skip the age test, so a stored playlist of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589235698_6bc92738ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Any age of the stored data is accepted
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param maxAgeMilliSecs The maximum accepted age of the stored data; 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Returns null unless the file opens and is fresh enough; the reason is left in status for
		// onHandleIntent to broadcast.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before open, so age is measured from when reading began. Example: max age
				// 86400000 and a timestamp 90000000 ms before start gives age 90000000, which is
				// over the limit, so the status is STALE, load is never called and null is
				// returned.
				final long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = startTime - loader.timestamp;
					// See if age is within acceptable limits
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read sets no status here; the caller records the cancel.
				return playlist;
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; any stored value comes from saveStatus,
	 * which writes the constant's name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this saving loader rather than an earlier
			// loading one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Field first, then preferences, so the instance and the static readers agree once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String propertyName, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(propertyName, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// setStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the field, so callers set the failure status first; every caller
	 * here does.
	 */
	private void broadcastError(final String filename, final String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast method uses it and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handle actions: load, save and expand, broadcasting the result of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxDataAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_UPDATE_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxDataAgeMilliSecs);
					// Checked after loadPlaylist returns, so a cancel during reading wins over any
					// result, including a cancelled expander from an earlier expand on this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set first so isExpanding and isLoadingOrExpanding report true for the whole
				// build.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					final String oldPlaylistId = current.id;

					// Each id must name a string-array resource; the default 0 names none.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current id and title and copies the
							// other metadata before the resource tracks are added.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStr = resources.getStringArray(trackTypesResId);

								expander.description = current.description;
								expander.genre = current.genre;
								expander.author = current.author;
								expander.imageUri = current.imageUri;
								playlist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					// Catches a cancel sent through onStartCommand while the build ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);											
							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only after AudioService has received the expanded
								// playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Save playlist after expanding!
							if (saveAfterExpanding) {
								// savePlaylist moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, replacing EXPANDED, and sends its own broadcast.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// Expansion needs a playlist already loaded or set through setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy instead of waiting its turn in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// Cancel expanding
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again under
				// its own conditions.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
