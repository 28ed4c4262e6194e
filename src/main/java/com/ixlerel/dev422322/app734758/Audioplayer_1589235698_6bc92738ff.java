package com.ixlerel.dev422322.app734758;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. Through the adapter interfaces
 * it receives row taps in onTrackSelected and fills the long-press menu in onPopulateContextMenu.
 * The menu choices then arrive in onContextItemSelected, where the group id names the action and
 * the item id is the track index.
 */
public class Audioplayer_1589235698_6bc92738ff extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCallback {
    // Feature checker
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" feature is
     * enabled for this activity.
     */
    private static AndromoActivity.ActivityFeatureChecker featureChecker = new AndromoActivity.ActivityFeatureChecker();

    /**
     * Toolbar color
     */
    private int toolbarColor;

    /**
     * Current theme id
     */
    int themeId = -1;

    /**
     * Status text
     */
    private String statusText;

    /**
     * Audio service
     */
    private AudioService audioService;

    /**
     * Is service bound
     */
    private boolean serviceBound;

    /**
     * Is cache service bound
     */
    private boolean cacheBound;

    /**
     * Audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Playlist manager receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set ringtone service broadcast receiver
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Audio service receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync task
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info view
     */
    private View trackInfoView;

    /**
     * Track info state
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents. showTrackInfo fills them, onPrepareDialog copies them into
     * dialog 2, and onSaveInstanceState and onCreate carry them across recreation. An empty or
     * null value hides that section, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track to get info for
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Track info task
     */
    TrackInfoTask trackInfoTask;

    /**
     * Track info task state
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Pending request code
     */
    private int pendingRequestCode = -1;

    /**
     * Pending track index
     */
    private int pendingTrackIndex = -1;

    /**
     * Playlist
     */
    private Playlist playlist;

    /**
     * Playlist state
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0; onCreate
     * resets it to false and both consumers clear it after use.
     */
    private boolean refreshPending;

    /**
     * Cache request
     */
    private CacheRequest cacheRequest;

    /**
     * Playback state
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * List
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll row between visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Retaining instance
     */
    private boolean retainingInstance;

    /**
     * Toast
     */
    private Toast toast = null;

    /**
     * Colors for icons
     */
    private int activeColor = 0xdfffffff;
    /**
     * Both start equal; applyThemeColors recomputes them, activeColor for the main controls and
     * enabled indicators, inactiveColor for shuffle and repeat while they are off.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Binding state
     */
    private boolean bindingInProgress = false;

    /**
     * Ringtone context menu item enabled
     */
    private boolean ringtoneEnabled = true;

    /**
     * Notification sound context menu item enabled
     */
    private boolean notificationEnabled = true;

    /**
     * Alarm sound context menu item enabled
     */
    private boolean alarmEnabled = true;

    /**
     * Share context menu item enabled
     */
    private boolean shareEnabled = true;

    /**
     * Share action item enabled
     */
    private boolean showShareAction = true;

    /**
     * Refresh action item
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is created; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Music controls
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below and cached. onStop drops trackTitleTextView and
     * seekBar so they are found again in the current layout, and a null trackTitleTextView also
     * lets updatePlaybackUi replace the title with the service's.
     */
    private TextView trackTitleTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Music control buttons
     */
    private ImageButton playButton;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons decides which.
     */
    private ImageButton pauseButton;

    /**
     * Blink state
     */
    private boolean titleBlinkVisible = false;

    /**
     * Handler to update the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation
     */
    private int displayRotation = -1;

    /**
     * Track to auto-play
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once the binding started in onStart or playTrackAt completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the code treats a null result as no
            // service, which is why the uses below check audioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the null check because updatePlaybackUi checks the service itself and
            // shows the no-track state when it is missing or playing another list.
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this activity's playlist gets the blinking time display
                // back, matching what the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // The service may still hold an older playlist, e.g. after it was restarted
            if (playlist != null && audioService != null) {
                // Get an active playlist on service
                Playlist nowPlayingList = audioService.getPlaylist();

                // If none was active or it was empty, set our playlist to it
                if (nowPlayingList == null || nowPlayingList.size() == 0) {
                    // The service had nothing to play, so it receives this playlist without
                    // starting playback: startIndex 0 and play-on-load off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // Otherwise check if the playlists contain the same items
                    boolean matches = playlist.isSameAs(nowPlayingList);
                    // When the lists hold the same items the activity adopts the service's
                    // instance, so its current index and state are the ones actually playing. When
                    // they differ neither side changes and the service keeps playing its own list.
                    if (matches) {
                        // If so, use the service's playlist
                        playlist = nowPlayingList;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        // Just refresh playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlayingList);
                        }
                    }
                }

                // If there is an auto-play track, play it and reset pending state
                if (autoPlayTrack >= 0) {
                    // An auto-play track from the launch intent wins over a pending refresh;
                    // either way both are cleared so the start happens only once.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    // If there is a pending refresh start play at the beginning
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // Done last because getShuffleMode and getRepeatMode may fall back to the playlist or
            // the service, both of which may have changed above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the audio service, but without a null check, so the cache
            // calls below rely on the reference being set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // Calls switchToCache with the shared cache file name, then mergeAndDeleteCache with
            // this activity's own file name, before the sync task reads cache state.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1589235698_6bc92738ff_cache.dat");
            // The task reads the activity through a field rather than a constructor argument, so
            // the field must be set before execute; onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1589235698_6bc92738ff.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache request belongs to the lost connection, so it is dropped with it.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Current time blinker
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each time the Blinker runs this, the current-time text flips between visible and
        // invisible; stopTitleBlink stops the Blinker and forces the text visible.
        public void run() {
            TextView view = currentTimeView;
            if (view != null) {
                if (titleBlinkVisible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Progress updater
     */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label, then reposts itself every
        // 1000 ms for as long as the service reports playing. A pause ends the chain, and so does
        // a null seekBar after onStop; updatePlaybackUi starts it again.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is known and is shown as 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title: the title, then whichever of artist, album and
     * year exist in parentheses joined by ", ", then the uri after a space when hasUri. Example:
     * title T, artist A, no album, year Y gives "T (A, Y)". Without a title the text is just the
     * uri when non-empty. The result is always passed through the listening_to format string, even
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parenthesis contents start from the first field present, e.g. only album B and
                // year Y give " (B, Y)"; with none of the three nothing is added.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589235698_6bc92738ff_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation depends on the feature checker rather than a fixed value like the
     * neighbouring overrides.
     */
    @Override
    protected boolean isParentReachable() {
        return featureChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys written here are read back in onCreate, so names must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A track whose lookup was still running is saved so onCreate can treat the info dialog as
        // requested again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true from here until the next onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order matters: controls are inflated and wired first, saved state is restored next, then the
     * playlist is loaded, awaited or built, and finally theme colors are applied to the inflated
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589235698_6bc92738ff_activity_title);

        // Inflate the music controls below
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a stub; if inflation yields no view the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id. onToolbarSwatchReady looks it
            // up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here; updatePlayPauseButtons and applyThemeColors also find them
        // by id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The adapter is attached later by refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId selects the app name used in fallback share text.
        if (themeId == -1) {
            themeId = AppHelper.getDefaultThemeId(this);
        }

        // trackInfoRequested becomes true if the dialog was showing or a lookup was pending; it
        // changes the accepted age of a saved playlist below.
        boolean trackInfoRequested = false;
        boolean createNewPlaylist = false;

        // If we are able to restore state
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was interrupted by recreation.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the status line shown before recreation, for example a service error
            // message.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity has played its launch track already.
        Intent intent = getIntent();
        // The auto-play index is taken only on first creation; -1 means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is not busy with this playlist
        refreshPending = false;
        // Three paths: manager idle and playlist expandable asks it to load the saved copy;
        // manager idle and not expandable builds the list from resources below; manager busy waits
        // for its broadcast, reshowing the spinner if it is expanding.
        if (!Audioplayer_1589235698_6bc92738ff_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589235698_6bc92738ff_track_types,
                    R.array.Audioplayer_1589235698_6bc92738ff_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a day old saved playlist unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which makes the receiver start an expansion; 86400000 ms is
                // 24 hours.
                loadPlaylist(maxAge);
            } else {
                createNewPlaylist = true;
            }
        } else {
            // Only on first time for real
            if (savedInstanceState == null) {
                // On a recreated activity these values came from saved state already; only a first
                // start recomputes them while the manager is busy.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589235698_6bc92738ff_track_types,
                        R.array.Audioplayer_1589235698_6bc92738ff_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Just make sure it is shown again
            if (Audioplayer_1589235698_6bc92738ff_PlaylistManager.isExpanding(this)) {
                // The spinner is reshown because an expansion can still be running from an earlier
                // instance of the activity.
                startRefreshAnimation();
            }
        }

        // If we need to create a new play-list
        if (createNewPlaylist) {
            // Create standard playlist from resources
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            // expandPlaylist builds its playlist with this same id.
            playlistBuilder.id = "Audioplayer_1589235698_6bc92738ff/playlist_0";
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                    R.array.Audioplayer_1589235698_6bc92738ff_track_files,
                    R.array.Audioplayer_1589235698_6bc92738ff_track_titles,
                    R.array.Audioplayer_1589235698_6bc92738ff_track_descriptions,
                    R.array.Audioplayer_1589235698_6bc92738ff_track_types);
            resourceBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.className = getClass().getName();
            // Modes come from getShuffleMode and getRepeatMode, which read saved preferences
            // first; with the playlist and service still unset here, their only other fallback is
            // the default.
            playlist = resourceBuilder.build();

            // The service is not bound yet in onCreate, so refreshPlaylistView only attaches the
            // adapter and scroll position here; any auto-play waits for onServiceConnected.
            refreshPlaylistView();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the icon color from the toolbar theme; onToolbarSwatchReady later repeats
        // this with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while a lookup runs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops reporting the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog stops the lookup and forgets the pending
                        // item; removeDialog drops the cached dialog so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section below follows one pattern: when its value is non-empty the heading,
                // divider line and text are shown with the value, otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String dText = trackInfoTitle;
                        if (dText == null || dText.length() <= 0) {
                            dText = getString(R.string.track_has_no_title);
                        }

                        title.setText(dText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the new description text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the lookup for pendingTrackInfoItem; every branch ends either
                // with a task whose callback reaches showTrackInfo or with the dialog removed.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // hasChangedHtml is false when this stream's uri equals lastBadHtml, the
                        // last stream that returned no details; such a stream skips the
                        // ShoutcastInfoTask and shows the item's own fields at once.
                        if (hasChangedHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            final ShoutcastInfoTask.MetadataCallback callback = new ShoutcastInfoTask.MetadataCallback() {
                                public final void onRetrieved(ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;
                        // For non-live tracks the dialog is filled from the AudioItem's fields
                        // with ShoutcastInfo.empty(), so the stream section stays hidden.
                        final TrackInfoTask.DescriptorCallback callback = new TrackInfoTask.DescriptorCallback() {
                            public final void onRetrieved(AudioDescriptor descriptor) {
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetDescriptorTask task = new AssetDescriptorTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = trackItem.uri;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder when one is set, e.g.
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a null
                                // or empty folder the uri alone is the asset path.
                                String fullPath = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // On open failure the lookup is abandoned and the dialog removal
                                // is posted, so it happens after onPrepareDialog returns rather
                                // than during it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Nothing to look up, so the progress dialog is closed on the next turn of the
                    // main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Show track info dialog for the item
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // May be reached from a task callback. The shared fields are cleared at once and the UI
        // work is posted to the handler, which was created on the main thread with the activity.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() and null both mean no stream details. The title is
                    // shown plain and the stream section is hidden by the empty string.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A live stream without details is not looked up again.
                        if (item.source.isLive()) {
                            lastBadHtml = item.uri;
                        }
                    } else {
                        String description = info.getDescription();
                        // Example: title T with description D gives T, two line separators, then
                        // D; an empty description leaves just T.
                        trackInfoTitle = description.length() > 0 ? item.title + eol + eol + description : item.title;
                        // An online value of 0 shows as offline. Any other value shows as online.
                        // The listener counts and bitrate each take their own line.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), or onPrepareDialog skips
                    // filling the view; dialog 3 was removed just above, so the info dialog
                    // replaces it.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Overrides the base hook with an empty body and without calling super.
     */
    @Override
    protected void onUserLeaveHint() {
        //Do nothing
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no toolbar color; the controls bar then keeps its background, but the icons are
        // still recolored below.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The status bar color becomes the icon color; -1 makes applyThemeColors derive it from
        // the toolbar theme instead.
        applyThemeColors(statusBarColor);
    }

    /**
     * Apply theme colors, -1 derives the color from the toolbar theme
     */
    private void applyThemeColors(int itemColor) {
        // activeColor changes only when a color is given or the toolbar theme attribute resolves;
        // otherwise it keeps its previous value. inactiveColor then starts as activeColor and is
        // tinted through the toolbar theme when that resolves.
        if (itemColor == -1) {
            int toolbarTheme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                itemColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeContext(this, toolbarTheme));
                activeColor = itemColor;
            }
        } else {
            activeColor = itemColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeHelper.getTintedColor(ThemeHelper.getThemeContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the title and time texts take activeColor; shuffle and
        // repeat start with inactiveColor until their indicators are updated for the current
        // modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled it is forced into the toolbar with the share icon;
        // otherwise the item is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode; any mode other than SEQUENTIAL
        // counts as shuffle on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = shuffleMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode leave repeat_mode_off checked.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped activity re-syncs an expandable playlist with the manager:
        // EXPANDED starts a new expansion, SAVED reloads the saved copy if under 24 hours old, and
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Audioplayer_1589235698_6bc92738ff_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsThenSet uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            // The result code is not consulted; the permission itself is rechecked. If granted and
            // a request is pending, the chain continues with the storage permission step;
            // otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound.
        // They match the context menu group ids. pendingTrackIndex holds the track index chosen in
        // the menu.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, granted or not, so a denial ends the
        // chain without a message.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so a changed default play mode takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            // bindingInProgress keeps a second onStart from binding again before the first
            // connection arrives; onStop unbinds in either case.
            bindingInProgress = true;
            // The bind intent carries the start action and player type 0.
            Intent service = new Intent("com.ixlerel.dev422322.app734758.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Once connected, the cache service switches cache files and a CacheSyncTask runs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev422322.app734758.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev422322.app734758.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev422322.app734758.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev422322.app734758.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev422322.app734758.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll row, playlist state and current track before the activity leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            // Only if we are not saving or expanding already
            if (!Audioplayer_1589235698_6bc92738ff_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel sync if any
        if (cacheSyncTask != null) {
            // The background loop also checks isCancelled between tracks, so it stops early after
            // this.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio service, or drop a binding that is still pending
        if (serviceBound || bindingInProgress) {
            // Unbinding also covers a bind that has not connected yet, so a late connection is not
            // delivered to a stopped activity.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset UI
        trackTitleTextView = null;
        seekBar = null;

        // Reset UI state
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel track info lookup
        if (trackInfoTask != null) {
            // An unfinished lookup is cancelled and the service reference dropped before the base
            // class destroys the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist. Starting the service, not just
                    // binding, lets playback continue after onStop unbinds.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as started-service actions without checking which
                // playlist is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the list's current index moves and the rows are redrawn, without
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A tap toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (mode) {
                    case ALL_TRACKS:
                        String allMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, allMessage);
                        break;
                    case ONE_TRACK:
                        String singleMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, singleMessage);
                        break;
                    case OFF:
                        String offMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, offMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only some branches set handled; the shuffle entries leave it false, so the base class
        // also sees them.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save position
                saveListPosition();

                // The scroll row is saved first so refreshPlaylistView can restore it once the
                // expanded playlist arrives.
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text, in order of preference: the service's track title (unless it is the
                // no_track placeholder) in listening_to form followed by the current item's uri;
                // else the playlist's current item through buildNowPlayingText; else listening_to
                // with the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shuffle mode from settings, playlist or service
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // If we have a stored shuffle mode setting
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        // If we don't have a saved setting
        if (result == null) {
            // If there is an active playlist
            if (playlist != null) {
                // Use the current playlist setting
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                // Or use the service setting
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so whenever preferences
        // can be opened the saved value or that default decides; the playlist, then the service,
        // then SEQUENTIAL are used only when it returns null.
        return result;
    }

    /**
     * Set shuffle mode and optionally show a message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list and the service's list are both updated. Choosing SHUFFLE reshuffles
        // the activity's list, and the service's too unless sharesTracksWith(playlist) is true;
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist nowPlayingList = null;
        if (audioService != null) {
            nowPlayingList = audioService.getPlaylist();
        }

        if (nowPlayingList != null) {
            nowPlayingList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!nowPlayingList.sharesTracksWith(playlist)) {
                        nowPlayingList.shuffle();
                    }
                } else {
                    nowPlayingList.shuffle();
                }
            }
        }

        // The indicator is recolored, then the mode name is stored under PLAYLIST_MODE with a
        // synchronous commit, where loadSavedShuffleMode reads it back.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Menu selections pass null, so only button taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show toast message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so each message replaces the text of the
            // same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Show confirm dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request storage permission, then set the sound
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Set pending request code
        pendingRequestCode = requestCode;
        // The pending code and index outlive the asynchronous permission request;
        // onRequestPermissionsResult or the dialog listeners clear them.
        pendingTrackIndex = trackIndex;

        // Three outcomes: permission missing with a rationale due explains first and requests only
        // after OK; missing otherwise requests at once; already granted sets the sound now.
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need this permission and let the user decide
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audioplayer_1589235698_6bc92738ff.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode /*see onRequestPermissionsResult*/);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(Audioplayer_1589235698_6bc92738ff.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode /*see onRequestPermissionsResult*/);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private SharedPreferences getPrefs() {
        // Mode settings use this named preferences file, while the list position uses the
        // activity's own getPreferences file.
        return getSharedPreferences("com.ixlerel.dev422322.app734758.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Repeat mode from settings, playlist or service
     */
    private Playlist.RepeatMode getRepeatMode() {
        // If we have a stored repeat mode setting
        Playlist.RepeatMode result = loadSavedRepeatMode();
        // If we don't have a saved setting
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        // Same precedence as getShuffleMode: loadSavedRepeatMode defaults to OFF, so the playlist
        // and service are consulted only when it returns null.
        return result;
    }

    /**
     * Set repeat mode and optionally show a message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the activity's list through its field;
        // the indicator and the REPEAT_MODE preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only recolors the current icon with activeColor; SEQUENTIAL and any other
            // value reset the shuffle icon and use inactiveColor.
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon,
            // both ending tinted activeColor; OFF and other values show the plain icon in
            // inactiveColor.
            switch (repeat) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Load saved repeat mode
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Load saved shuffle mode
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule: a stored name that is not a ShuffleMode constant makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Restore list position
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Without a saved value the list starts at row 0.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save list position
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty or unlaid list,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Besides the scroll row, the playlist state name and current index are
                        // recorded when a playlist exists.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist isSameAs the activity's; most
        // controls and service broadcasts act on the service only in that case.
        if (audioService != null && playlist != null) {
            Playlist nowPlayingList = audioService.getPlaylist();
            return playlist.isSameAs(nowPlayingList);
        }

        return false;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Whether the device has a phone radio (or the type cannot be checked)
     */
    private boolean hasPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Gates both the ringtone menu entry and the ringtone branch of setAsRingtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hand a new playlist to the service, keeping the current track position if it plays the same items
     */
    private void syncServicePlaylist(Playlist newList) {
        // Called with the newly installed playlist. With no playlist on the service, newList is
        // handed over as is. Otherwise, unless the service's list matches the activity's, the
        // service keeps its list when it is not the same as newList; when it is, newList's index
        // is aligned with the track actually playing. The service's state is then copied onto
        // newList, which replaces the service's list.
        if (audioService != null && newList != null) {
            Playlist nowPlayingList = audioService.getPlaylist();
            if (nowPlayingList != null) {
                Playlist.resetState();
                if (!nowPlayingList.matches(playlist)) {
                    if (!nowPlayingList.isSameAs(newList)) {
                        return;
                    }
                    // The service list's own index is kept when its item there isSame as the
                    // service's current item. Otherwise the current item is searched in newList by
                    // indexOf, then by uri, e.g. a track at position 5 in newList gives 5; with no
                    // current item or no match the index is -1 and newList's index is left
                    // unchanged.
                    int index = nowPlayingList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(nowPlayingList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play track at index
     */
    private void playTrackAt(int index) {
        // The playlist's index moves even when nothing can play; the item is read through the
        // adapter, which shows the same playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        // Without a service or an item at that index nothing starts.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // show the service's track title.
            trackTitleTextView = null;
            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // UI; otherwise it is refreshed now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Set track title
     */
    private void setTrackTitle(String title) {
        // statusText mirrors what the title shows; it is saved across recreation and compared with
        // the no_track text to tell whether a real title is showing.
        statusText = title;
        if (trackTitleTextView == null) {
            trackTitleTextView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleTextView != null) {
            trackTitleTextView.setText(title);
        }
    }

    /**
     * Set total time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set current time
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stop blinking
     */
    private void stopTitleBlink() {
        // The blinker is stopped only once the time view has been found, and the view is left
        // visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset seek bar UI to default state
     */
    private void resetSeekBarUi() {
        // Puts the bar at 0 and the time at 0:00 without touching the bar's maximum.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Update all UI items
     */
    private void updatePlaybackUi() {
        // Bind to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Two states: when the service plays this playlist the bar is enabled, loaded with
        // duration and position and kept moving by progressUpdater; otherwise it is disabled,
        // times and title reset to the no-track state and blinking stopped.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Default to enabled
                seekBar.setEnabled(true);

                // Don't update UI if nothing is loaded
                if (audioService.hasTrack()) {
                    // Update seek bar
                    seekBar.setMax(audioService.getDuration());
                    // Update title if none currently shown
                    if (trackTitleTextView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The service title replaces the shown one only when no title view is
                        // cached, no status is set, or the placeholder is showing, so for example
                        // an error message already in the title stays until one of those holds.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormat.format(totalDuration);
                    }
                    setTotalTime(totalTime);

                    // Starts the once-a-second refresh; progressUpdater reposts itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        // Keep the progress updated while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Pause shows only while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // No playlist loaded
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // Rows are redrawn so they stop showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPopulateContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Menu group ids encode the action and the item id carries the track index: 6 info (only
        // when the item exists), 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4
        // share, each also gated by its enabled flag.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneNetwork()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId;
        // An item id of -1 carries no track and goes to the base class.
        if ((itemId = menuItem.getItemId()) != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // With write-settings allowed the chain goes straight to the storage
                        // permission step; otherwise the user is first asked to grant
                        // write-settings, whose result returns through onActivityResult with code
                        // 50.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String message;
                        Intent share = null;
                        // Share text for the long-pressed track uses buildNowPlayingText with the
                        // app-name text as fallback; a missing item or playlist gives an error
                        // toast instead.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    // Further actions by group: 16 pause, 17 stop, 18 restart from zero, 11
                    // download then play, 12 download, 13 cancel download, 14 and 15 play, 19
                    // delete the cached file; unknown ids go to the base class.
                    switch (menuItem.getGroupId()) {
                        case 16: {
                            if (audioService != null && playlist != null) {
                                // Pause and stop reach the service only when it plays this
                                // playlist and isPlayable is true for the track.
                                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = sameList && playlist.isPlayable(itemId);
                                if (sameList && playable) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (audioService != null && playlist != null) {
                                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = sameList && playlist.isPlayable(itemId);
                                if (sameList && playable) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        case 18: {
                            if (audioService != null && playlist != null) {
                                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = sameList && playlist.isPlayable(itemId);
                                // Restart seeks to 0 only when this playlist plays the track; the
                                // cached progress for the track's uri is reset to 0 in both cases
                                // when the cache service is bound, and the rows are redrawn.
                                boolean refresh = false;
                                if (sameList && playable) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    }
                                    refresh = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    refresh = true;
                                }
                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        case 11: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                // Only remote, non-live items can be downloaded.
                                if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                                    int requestCode = RequestCodeGenerator.next();
                                    String trackTitle = audioItem.title;
                                    // The play intent carries the track index, player type 0,
                                    // playlist id, manager prefix, the title when non-empty, and a
                                    // pending load intent for the saved playlist file.
                                    Intent playIntent = new Intent("com.ixlerel.dev422322.app734758.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589235698_6bc92738ff_PlaylistManager.getPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.TITLE", trackTitle);
                                    }

                                    String fileName = "Audioplayer_1589235698_6bc92738ff_playlist.json";
                                    Intent playlistLoadIntent = Audioplayer_1589235698_6bc92738ff_PlaylistManager.createLoadIntent(this, fileName);
                                    // Each getService call takes its own
                                    // RequestCodeGenerator.next() value; the load intent travels
                                    // nested inside the play intent.
                                    PendingIntent loadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0);
                                    playIntent.putExtra("com.ixlerel.dev422322.app734758.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                    PendingIntent playTask = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playTask != null) {
                                        // With the cache service unbound the download goes through
                                        // a started-service intent with autoplay extras; when
                                        // bound, enqueueDownload is called directly with the same
                                        // pending play intent.
                                        if (audioCacheService == null) {
                                            Intent downloadIntent = new Intent("com.ixlerel.dev422322.app734758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT", playTask);
                                            startService(downloadIntent);
                                        } else {
                                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playTask);
                                        }

                                        // Analytics
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        case 12: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                                    // Plain download through the same two routes, without
                                    // autoplay.
                                    if (audioCacheService == null) {
                                        Intent downloadIntent = new Intent("com.ixlerel.dev422322.app734758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        // Cancelling needs the bound cache service; without it nothing happens.
                        case 13: {
                            if (playlist != null) {
                                if (audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        case 14:
                        case 15: {
                            // Both ids start the track as a tap on the row would.
                            playTrackAt(itemId);

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // Deletion uses a started-service intent when the cache
                                    // service is not bound, otherwise a direct call.
                                    if (audioCacheService == null) {
                                        Intent deleteIntent = new Intent("com.ixlerel.dev422322.app734758.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                    } else {
                                        audioCacheService.deleteCacheFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }
            // Every group handled in either switch reports the selection as consumed.
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Request write settings permission, then set the sound
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // Set pending request code
        pendingRequestCode = requestCode;
        // Saved before the dialog because the choice arrives in a listener and the grant later in
        // onActivityResult.
        pendingTrackIndex = trackIndex;

        // Show confirmation dialog
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system screen is opened for this app's package, and its result
                        // arrives with request code 50.
                        intent.setData(Uri.parse("package:com.ixlerel.dev422322.app734758"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // The negative button, any other button and cancelling all clear the
                        // pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Set the track at position as ringtone, notification or alarm sound
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index and item,
        // not a live stream, and a phone radio for ringtones; each failure shows a toast and
        // nothing is set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev422322.app734758.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev422322.app734758.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for a ringtone type
     */
    private String getSoundTypeLabel(int type) {
        int messageId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; each caller here passes one
                // of them.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(messageId);
    }

    /**
     * Start refreshing
     */
    private void startRefreshAnimation() {
        // If action menu item is not ready, start once it is
        boolean isActionOk = false;
        // Example: called from onCreate before the menu exists, refreshMenuItem is null, so
        // progressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            isActionOk = true;
        }

        progressWhenReady = !isActionOk;
    }

    /**
     * Stop refreshing
     */
    private void stopRefreshAnimation() {
        // Stop if menu item is ready
        if (refreshMenuItem != null) {
            // Clears both the spinner and any deferred start.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Update play/pause buttons
     */
    private void updatePlayPauseButtons(boolean started) {
        // Example: with the service playing another playlist, started may be true, yet the play
        // button is shown.
        boolean showPauseButton = started;
        if (!isPlayingCurrentPlaylist()) {
            showPauseButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Save current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.action.SAVE", null, this, Audioplayer_1589235698_6bc92738ff_PlaylistManager.class);
        // The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
        // intent, which carries only the file name; the manager replies with PLAYLIST_SAVED or
        // ERROR.
        String fileName = "Audioplayer_1589235698_6bc92738ff_playlist.json";
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", fileName);
        Audioplayer_1589235698_6bc92738ff_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sync cache state with playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background loop reads the activity's playlist and both
         * service references through it.
         */
        Audioplayer_1589235698_6bc92738ff activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry's flag or status is changed, so onPostExecute
            // redraws the list.
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // ConnectionChecker decides whether cached files may be kept and whether queued
                // downloads may start now.
                boolean keepCache = ConnectionChecker.isCacheAllowed();
                boolean autoDownload = ConnectionChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playbackItem = null;
                    // When the service plays another list a placeholder item is used; sameTrack is
                    // acted on only together with sameList, so its value then does not matter.
                    if (sameList) {
                        playbackItem = activity.audioService.getCurrentItem();
                    } else {
                        playbackItem = AudioItem.empty();
                    }

                    int last = activity.playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSame(playbackItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A kept item whose file has gone, or that the keep-cache
                                // setting no longer allows, loses its keep flag.
                                if (cacheItem.keep) {
                                    // A file counts as available only when caching is allowed, the
                                    // service is set, the file name is non-empty and the file
                                    // exists. Example: a kept item whose file was deleted loses
                                    // its keep flag; a downloaded item with its file present gains
                                    // it, and without its file falls back to NONE.
                                    boolean available = true;
                                    if (!keepCache || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(cacheItem.fileName).exists()) {
                                        available = false;
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = true;
                                    if (!keepCache || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(cacheItem.fileName).exists()) {
                                        available = false;
                                    }
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                // cacheStatus is read from the CacheItem fetched before the
                                // updates above.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading only while auto-download is
                                // allowed, and only for remote, non-live tracks; a PLAYING or
                                // STREAMING entry that is not the track now playing from this list
                                // is set to STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!sameList || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The track now playing from this list gets STREAMING, PLAYING or
                            // PAUSED from the service state, whether or not it had a cache entry
                            // before.
                            if (sameList && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the keep-flag and downloaded-file checks run;
                    // no play states change.
                    int last = activity.playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.keep) {
                                    boolean available = true;
                                    if (!keepCache || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(cacheItem.fileName).exists()) {
                                        available = false;
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = true;
                                    if (!keepCache || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(cacheItem.fileName).exists()) {
                                        available = false;
                                    }
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Cancelled or unchanged runs leave the list as is.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }
    }

    /**
     * Audio service receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's events leave this screen alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.PlaybackState playbackState;
            if ("com.ixlerel.dev422322.app734758.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateString = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;
                    // Preparing shows the pause button, takes the service title, and resets bar
                    // and time while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the bar, shows play, stops blinking and empties the title
                    // unless the no_track text is showing.
                    case Stopped:
                        resetSeekBarUi();
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Clear the title unless no track is shown
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev422322.app734758.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev422322.app734758.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev422322.app734758.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                String text = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While stopped, a real title is replaced by
                // an empty one, e.g. statusText "Song" in the Stopped state makes the title empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Keep the title empty while stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.ixlerel.dev422322.app734758.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed

            } else if ("com.ixlerel.dev422322.app734758.broadcast.ERROR".equals(action)) {
                // Error occurred
                String message = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE");
                // An error message replaces the title and becomes statusText.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Set ringtone service receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Done setting ringtone

            } else if ("com.ixlerel.dev422322.app734758.SetRingtoneService.ERROR".equals(action)) {
                // Failed setting ringtone

            }
        }
    }

    /**
     * Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // canPlay is computed before the playlist is replaced: true when the service exists
            // and holds either no playlist or one isSameAs the old playlist. The manager's new
            // list gets the current modes, is synced with the service, shown and saved again; when
            // canPlay it is handed to the service, and a paused state restarts the blink.
            if ("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded
                boolean canPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedList = Audioplayer_1589235698_6bc92738ff_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        boolean isCurrentList = isPlayingCurrentPlaylist();
                        if (isCurrentList) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found
                expandPlaylist();
            } else if ("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded
                boolean canPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Same steps as for a loaded list, without saving, since expandPlaylist asked the
                // manager to save afterwards; the spinner stops even if no list came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedList = Audioplayer_1589235698_6bc92738ff_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING gets a reaction, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Error while expanding playlist
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            // none for these ones
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio cache service receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Refresh current playlist
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Attaches a new adapter the first time, with the activity as listener for all three
        // callback roles, or swaps the playlist into the existing adapter.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589235698_6bc92738ff));
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns to the saved scroll row after every refresh.
        restoreListPosition();

        // With both a playlist and a service, a pending auto-play track, or failing that a pending
        // refresh, starts playback only when the service is preparing or is paused on a different
        // list; the auto-play index and refresh flag are cleared afterwards whether or not it
        // played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Get an active playlist on service
                Playlist nowPlayingList = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(nowPlayingList);
                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }

                // Get an active playlist on service
                Playlist nowPlayingList = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(nowPlayingList);
                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Expand current playlist
     */
    private void expandPlaylist() {
        // The manager receives, through setCurrentPlaylist, a playlist built without resources
        // carrying this activity's id, modes and class name, plus the four resource array ids and
        // the file name; SAVE_AFTER_EXPANDING asks it to save the result. It answers with
        // PLAYLIST_EXPANDED or ERROR, and either stops the spinner started here.
        Intent intent = new Intent("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589235698_6bc92738ff_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1589235698_6bc92738ff/playlist_0";
        playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audioplayer_1589235698_6bc92738ff_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_files);
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_titles);
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_descriptions);
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589235698_6bc92738ff_track_types);
        String fileName = "Audioplayer_1589235698_6bc92738ff_playlist.json";
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Ask the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev422322.app734758.Audioplayer_1589235698_6bc92738ff.PlaylistManager.action.LOAD", null, this, Audioplayer_1589235698_6bc92738ff_PlaylistManager.class);
        String fileName = "Audioplayer_1589235698_6bc92738ff_playlist.json";
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", fileName);
        // maxAge is in milliseconds, e.g. 86400000 for one day.
        intent.putExtra("com.ixlerel.dev422322.app734758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Whether the url differs from the last recorded one
     */
    private boolean hasChangedHtml(String url) {
        // Example: with lastBadHtml "u", the url "u" gives false, a null url gives false, and any
        // other url gives true.
        return url != null && !url.equals(lastBadHtml);
    }
}
