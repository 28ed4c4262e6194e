/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, mirroring their state in a control bar and a RecyclerView
 * list. On create it either builds a static playlist from resource arrays or asks the playlist
 * manager service to load or expand one, and the manager answers through a local broadcast.
 * Service, manager and ringtone broadcasts arrive through local receivers that onStart registers
 * and onStop removes. Repeat and shuffle modes are saved in shared preferences and pushed to both
 * the activity's playlist and the service's. Long-press menus set a track as a sound after
 * settings and storage permission steps, share it, manage cached downloads, or open a track info
 * dialog filled by background tasks.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.ixlerel.dev422322.app734758.AudioService.PlaybackState;
import com.ixlerel.dev422322.app734758.CacheItem.CacheStatus;
import com.ixlerel.dev422322.app734758.Playlist.AdvanceReason;
import com.ixlerel.dev422322.app734758.Playlist.PlaylistBuilder;
import com.ixlerel.dev422322.app734758.Playlist.PlaylistType;
import com.ixlerel.dev422322.app734758.Playlist.RepeatMode;
import com.ixlerel.dev422322.app734758.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both the row-click and context-menu
 * callback of AudioListAdapter; refreshPlaylistView passes this activity for those roles when it
 * creates the adapter. audioService and audioCacheService are only set by the two
 * ServiceConnections, so every use must allow for null until binding completes.
 */
public class Audioplayer_1615764972_9197679f62 extends AndromoActivity 
                                               implements View.OnClickListener,
                                                          AudioListAdapter.OnItemClickListener,
                                                          AudioListAdapter.ContextMenuCallback
{
    // Checks the cache state of every playlist item against the files and the playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist and service fields the task reads; it must be assigned
         * before execute(), as cacheServiceConnection does, or doInBackground fails on its first
         * field access.
         */
        Audioplayer_1615764972_9197679f62 activity;

        /**
         * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache
         * flag or status changed. It does nothing and returns false unless both the activity's
         * playlist and the bound cache service exist. Playlist items with a cache entry are
         * checked in index order.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (( currentPlaylist != null ) && ( activity.audioCacheService != null ))
            {
                // See which downloads or cached files need to be deleted
                boolean cacheAllowed = ConnectionChecker.isCacheAllowed();
                // Both permissions are read once per run, so a connectivity change during the loop
                // only takes effect on the next sync.
                boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();
                // With the audio service bound, the loop also keeps playback statuses in step with
                // the service; without it, only kept and DOWNLOADED entries are reconciled.
                if ( activity.audioService != null )
                {
                    // playingList is true only when the service holds this same playlist;
                    // otherwise every item is compared with AudioItem.empty() instead of a real
                    // current item.
                    boolean playingList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    dataChanged = false;
                    // isCancelled() is checked before each item, so cancel(true) from onStop ends
                    // the scan between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            // isSame marks the row the service is on; it is used twice below, once
                            // to demote stale PLAYING or STREAMING entries and once to stamp the
                            // live status.
                            final boolean isSame = item.isSame(currentItem);
                            
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept entry stays kept only while caching is allowed and its
                                // file still exists on disk; otherwise the flag is cleared and the
                                // list must redraw.
                                if (cacheItem.keep)
                                {
                                    boolean ok = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry that is not yet kept becomes kept when
                                    // caching is allowed and its file exists, and otherwise falls
                                    // back to NONE; in both cases dataChanged becomes true, even
                                    // when the service already held that value.
                                    boolean ok = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (ok)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheStatus status = cacheItem.status;
                                // Queued downloads are resumed only while downloading is allowed,
                                // and only for remote items whose source is not live.
                                if (downloadAllowed && status == CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                    {
                                        // This will only enqueue items
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playingList || !isSame))
                                {
                                    // Either not in current playlist or item does not equal current item
                                    // So mark it as stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // If item equals current item then consider it either playing, streaming or paused
                            if (playingList && isSame)
                            {
                                // For the service's current item the status comes from the
                                // service: STREAMING or PLAYING while playing, PAUSED while
                                // paused. In any other state continue skips the write, leaving the
                                // entry's status as it was and dataChanged untouched.
                                CacheStatus status;
                                if (activity.audioService.isPlaying())
                                {
                                    // Check if it is being streamed or played
                                    if (activity.audioService.isStreaming())
                                        status = CacheStatus.STREAMING;
                                    else
                                        status = CacheStatus.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                // This write happens on every run while the item plays, so each
                                // sync during playback redraws the list.
                                activity.audioCacheService.setItemStatus(uri, status);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service no playback status is known, so this loop only
                    // handles kept and DOWNLOADED entries; PLAYING and STREAMING entries keep
                    // their status.
                    int numItems = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep)
                                {
                                    // A kept entry whose file is still usable needs no change, so
                                    // continue skips marking the list dirty; a lost file clears
                                    // the flag.
                                    boolean ok = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED)
                                {
                                    // Same rule as the bound branch: a usable downloaded file
                                    // becomes kept, a missing one resets to NONE.
                                    boolean ok = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (ok)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheStatus.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries in any other status are left alone and do not mark
                                    // the list dirty.
                                    continue;
                                }
                                // Reached only after a flag or status write, so in this branch the
                                // adapter redraws only for real changes.
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            
            // Autoboxed to Boolean for onPostExecute; false when the playlist or cache service was
            // missing.
            return dataChanged;
        }
        
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground. The list redraws only when the task was not
         * cancelled, something changed and the RecyclerView exists; notifyDataSetChanged rebinds
         * every row because changed positions are not tracked.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
   
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Last toolbar background reported by onToolbarSwatchReady; it is also painted onto the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means "not set"; onCreate replaces it with the app default theme.
     */
    int themeId = -1;
    
    /**
     * Ringtone request waiting on the settings screen or the storage permission prompt:
     * pendingRequestCode holds one of the REQUEST_*_PERMISSION codes and pendingTrackIndex the
     * playlist row. Both use -1 for none and are reset together on every finishing path, whether
     * success, denial or cancel.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private static boolean sessionStarted = true;
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so they must
     * differ from each other.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Maximum age given to loadPlaylist on a normal start and in onRestart; onCreate passes 0
     * instead while track info is being restored.
     */
    private static final long PLAYLIST_CACHE_EXPIRATION_MILLISECS = 86400000L; // 24 hours
    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Aliases for the RingtoneManager type constants; as compile-time constants they work as case
     * labels in getSoundTypeName and carry the sound type through setAsSound to
     * SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Each code names one sound target and is used three ways: as pendingRequestCode, as the
     * requestPermissions code, and as the key that setRingtoneWithPermission and
     * onRequestPermissionsResult map back to a RINGTONE_TYPE_* value. Example: a notification
     * request travels as 2 and ends as RINGTONE_TYPE_NOTIFICATION.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature is
     * enabled.
     */
    private static AndromoActivity.ActivityFeatureChecker featureChecker = new AndromoActivity.ActivityFeatureChecker();

    // Music controls and indicators
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh launch and consumed once, either when the audio service connects or in
     * refreshPlaylistView, then reset to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Play and pause share one spot in the music controls; updatePlayPauseButtons keeps exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop; progressUpdater stops
     * rescheduling itself once it is null.
     */
    private SeekBar seekBar;
    
    // Audio service connection
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection connects; code that needs it either skips the action or
     * falls back to a startService intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true by onServiceConnected and false by onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True while cacheServiceConnection is bound; onStart binds only when it is false.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection callback, so onStart does not
     * bind twice while a bind is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Current cache sync run, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Receivers are registered with this local manager, so they only hear broadcasts sent inside
     * the app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Activity state
    private PlayerType playerType = PlayerType.STREAM;
    
    // Activity data
    private Playlist playlist;
    private CacheRequest cacheRequest;
    
    // Metadata
    AudioItem pendingInfoItem;
    /**
     * Task fetching metadata for the track info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by each completion path.
     */
    TrackInfoTask infoTask;
    /**
     * URI of a live stream whose Shoutcast query failed with one of the recorded codes;
     * isNewBadHtml compares against it so that stream is not queried again. It is kept in the
     * saved state, and volatile makes every write visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Name of the preferences file that holds repeat and shuffle modes; the list scroll position
     * and player state go to the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev422322.app734758.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key of the saved shuffle mode; the value is a ShuffleMode constant name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's getPreferences file written by saveListState; of these,
     * restoreListScroll reads back only the list index.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate to restore the track
     * info dialog and the refresh menu state after recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables touch
     * views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * decides whether onStop saves and onRestart reloads the playlist, and survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist view and the service are ready; onCreate
     * resets it to false.
     */
    private boolean pendingExpand;
    /**
     * Remembers a refresh spinner requested before the options menu existed, so
     * onCreateOptionsMenu can show it.
     */
    private boolean progressPending;

    /**
     * Switches for the ringtone, notification, alarm and share context menu entries;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the item is removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the blinker applies to the current time view on its next tick; each tick
     * flips it.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Track info dialog state, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the view after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the current menu, or null when the menu has not been created or the item was
     * removed; showRefreshProgress falls back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is already shown before they overwrite it.
     */
    private String statusText;

    // Fixed build settings; some callers ignore the result.
    private static boolean isUiRefreshEnabled()
    {
        return true;
    }

    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isPlayOnLoadEnabled()
    {
        return false;
    }
    
    /**
     * Applies a repeat mode to the service and the activity's playlist, retints the indicator,
     * saves the mode name and shows the toast when the message is non-empty. The saved value wins
     * on later reads, because getRepeatMode looks at preferences first.
     */
    private void setRepeatMode( RepeatMode repeatMode, String toastMsg ) 
    {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator( repeatMode );

        //  Save state
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( PREF_REPEAT_MODE, repeatMode.name() );
                // commit writes the file synchronously on the calling thread.
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 ) {
            showToast( toastMsg );
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * them when SHUFFLE is chosen, then retints the indicator and saves the mode name. Choosing
     * SEQUENTIAL only changes the flag; no list is reordered here.
     */
    private void setShuffleMode( ShuffleMode mode, String toastMsg ) 
    {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE ) {
                // The activity's list is shuffled first, so the check below can see whether the
                // service's list shares tracks with the one just reordered.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE ) {
                // The service's list is shuffled only when there is no activity playlist or
                // sharesTracksWith reports no shared tracks, so a list sharing tracks with the one
                // just shuffled is not reordered a second time.
                if ( playlist == null || !servicePlaylist.sharesTracksWith( playlist ) ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );
        
        //  Save state
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( PREF_SHUFFLE_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 ) {
            showToast( toastMsg );
        }
    }
    
    /**
     * Picks icon and tint for the repeat indicator: OFF shows the plain repeat icon in
     * inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in
     * activeColor. Does nothing when the indicator is absent from the layout.
     */
    private void updateRepeatIndicator( RepeatMode mode ) 
    {
        ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            int pathId = R.drawable.ic_repeat_black_24dp;
            int color;
            switch ( mode ) {
            case OFF:
                imageView.setImageDrawable( getResources().getDrawable( pathId ) );
                color = inactiveColor;
                break;
            
            case ONE_TRACK:
                imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                color = activeColor;
                break;
            
            case ALL_TRACKS:
                imageView.setImageDrawable( getResources().getDrawable( pathId ) );
                imageView.setColorFilter( ThemeHelper.getThemeColor( this, R.attr.colorPrimary ) );
                color = activeColor;
                break;

            // Any other mode falls back to the plain icon in inactiveColor and returns before the
            // shared tint below.
            default:
                imageView.setImageDrawable( getResources().getDrawable( pathId ) );
                imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
            }
            
            // SRC_IN keeps the icon's shape from its alpha and replaces its colors with the chosen
            // tint.
            imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Same scheme for shuffle: SEQUENTIAL resets the icon and uses inactiveColor, SHUFFLE keeps
     * the current drawable and only switches to activeColor.
     */
    private void updateShuffleIndicator( ShuffleMode mode ) 
    {
        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            int pathId = R.drawable.ic_shuffle_black_24dp;
            int color;
            switch ( mode ) {
            case SEQUENTIAL:
                button.setImageDrawable( getResources().getDrawable( pathId ) );
                color = inactiveColor;
                break;
            
            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable( getResources().getDrawable( pathId ) );
                button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
            }
            
            button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Reads both modes through getShuffleMode and getRepeatMode, so the indicators follow the
     * saved preferences rather than a playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }
    
    /**
     * Derives activeColor and inactiveColor, then tints the music controls. A newColor of -1 means
     * none was given: the toolbar theme's contrast color is used, and if no toolbar theme
     * resolves, activeColor keeps its previous value, initially 0xDFFFFFFF. onCreate calls this
     * with -1 and onToolbarSwatchReady with the swatch's foreground color.
     */
    private void applyToolbarColors( int newColor ) 
    {
        if ( newColor == -1 ) {
            // Fall back to toolbar theme
            int toolbarTheme = ThemeHelper.resolveThemeAttr( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                Context themeContext = ThemeHelper.getThemeContext( this, toolbarTheme );
                newColor = ThemeHelper.getContrastColor( themeContext );
                activeColor = newColor;
            }
        }
        else {
            activeColor = newColor;
        }

        // inactiveColor starts equal to activeColor and becomes a tinted variant only when a
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeHelper.resolveThemeAttr( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            Context themeContext = ThemeHelper.getThemeContext( this, toolbarTheme );
            inactiveColor = ThemeHelper.getTintedColor( themeContext, activeColor );
        }
        
        // Transport buttons and time texts take activeColor; the shuffle and repeat indicators get
        // inactiveColor here and their mode-specific tint from the next updateShuffleIndicator or
        // updateRepeatIndicator call.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }

        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }

        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        
        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }
    }
    // /Music controls and indicators

    // Receivers

    // Broadcast receiver for receiving messages from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from service broadcasts. Every broadcast is dropped while
         * audioService is null or holds a different playlist, so playback started from another
         * screen does not change this screen's controls.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }
        
            if ( "com.ixlerel.dev422322.app734758.broadcast.STATE_CHANGED".equals( action ) ) {
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
                // null or on an unknown name.
                String stateStr = intent.getStringExtra( "com.ixlerel.dev422322.app734758.extra.STATE" );
                intent.getIntExtra( "com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0 );
                
                PlaybackState state = PlaybackState.valueOf( stateStr );
                switch ( state ) {
                // Preparing shows the pause button, resets seek bar and time to zero and starts
                // the blinker while the track loads.
                case Preparing:
                    if ( audioService != null ) {
                        setTrackTitle( audioService.getTrackTitle() );
                    }
                    updatePlayPauseButtons( true );
                    startTitleBlink();
                    if ( seekBar != null ) {
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTimeText( "0:00" );
                    break;

                // Stopped looks the seek bar up again in case onStop cleared it, resets the
                // position and shows the play button. The title is cleared only when it holds a
                // real title, so the no_track text stays in place.
                case Stopped:
                    if ( seekBar == null ) {
                        seekBar = (SeekBar) findViewById( R.id.seekbar );
                    }
                    if ( seekBar != null ) {
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTimeText( "0:00" );
                    updatePlayPauseButtons( false );
                    startTitleBlink();
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( "" );
                    }
                    break;

                // Playing reloads duration, position and title through refreshPlaybackUi, which
                // also restarts the one-second progress loop.
                case Playing:
                    isUiRefreshEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons( true );
                    startTitleBlink();
                    break;

                // Paused shows the play button and stops the blinker.
                case Paused:
                    updatePlayPauseButtons( false );
                    stopTitleBlink();
                    break;

                default:
                    break;
                }
                
                // Every state change redraws all rows so per-row playback markers follow the
                // service; recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.ixlerel.dev422322.app734758.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The seek position goes straight to the bar and is formatted for the time text;
                // without a seek bar the broadcast has no effect.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.ixlerel.dev422322.app734758.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormat.format( seekPosition ) );
                    return;
                }
                isProgressLoggingEnabled();
            } else if ( "com.ixlerel.dev422322.app734758.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                isNowPlayingEnabled();
                // A missing or empty text becomes the no_track string. While the service is
                // stopped, a non-empty text is blanked unless the title already shows no_track,
                // matching the Stopped branch.
                String nowPlaying = intent.getStringExtra( "com.ixlerel.dev422322.app734758.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying != null && nowPlaying.length() != 0 ) {
                    if ( audioService != null && audioService.getState() == PlaybackState.Stopped ) {
                        // A stopped service keeps the title cleared unless nothing is selected
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString( R.string.no_track );
                }
                setTrackTitle( nowPlaying );
            }
            else if ( "com.ixlerel.dev422322.app734758.broadcast.TRACK_CHANGED".equals( action ) ) {
            }
            else if ( "com.ixlerel.dev422322.app734758.broadcast.ERROR".equals( action ) ) {
                // Error text from the service replaces the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra( "com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE" );
                if ( message != null ) {
                    setTrackTitle( message );
                }
            }
        }
    }

    // Broadcast receiver for receiving messages from AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            isPlayOnLoadEnabled();
        }
    }
    
    // Broadcast receiver for receiving messages from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Both ringtone result actions are matched but cause no UI change.
            final String action = intent.getAction();
        
            if ( "com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.ixlerel.dev422322.app734758.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    // Broadcast receiver for receiving messages from PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED falls back to a full
            // expand, and ERROR only ends the refresh spinner when expansion failed.
            final String action = intent.getAction();
        
            if ( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // isPlaying here means the service may take the new list: it has no playlist yet
                // or already holds this one. It can only be true when audioService is non-null,
                // which the setPlaylist call below depends on.
                boolean isPlaying = false;
                if ( audioService != null ) {
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist );
                }
                // Modes are read before the playlist is replaced, so the adopted list carries the
                // saved repeat and shuffle choices instead of the ones it was loaded with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist hands over the list the manager stored; null means nothing was
                // waiting and the broadcast is ignored.
                Playlist loadedPlaylist = Audioplayer_1615764972_9197679f62_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted list, with the modes just applied, is written back to the JSON
                    // file.
                    savePlaylist();

                    if ( isPlaying ) {
                        // startIndex is reset to 0 every time this activity gives the service a
                        // playlist.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                        
                    // Set the Ui without playing
                    isUiRefreshEnabled();
                    // Refreshes the controls without starting playback; the paused check
                    // afterwards keeps the blinker stopped for a paused track.
                    refreshPlaybackUi();
                    isProgressLoggingEnabled();
                    
                    if ( audioService != null && isPlayingCurrentPlaylist() ) {
                        if ( audioService.getState() == PlaybackState.Paused ) {
                            stopTitleBlink();
                        }
                    }
                    isPlayOnLoadEnabled();
                }
            } else if ( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable stored playlist: rebuild it from the resource arrays through
                // expandPlaylist, which also shows the refresh spinner.
                expandPlaylist();
            } else if ( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same adoption as PLAYLIST_LOADED, but no save is sent here because
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden even when no playlist was waiting.
                boolean isPlaying = false;
                if ( audioService != null ) {
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist );
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1615764972_9197679f62_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();

                    if ( isPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    isPlayOnLoadEnabled();
                }
                hideRefreshProgress();
            } else if ( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // ends the refresh spinner; other statuses are ignored.
                String statusName = intent.getStringExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service's list
     * differs from this activity's playlist and is not the same list as newPlaylist, it returns
     * without touching the service. Otherwise the service's current index is kept when it still
     * points at the current item, or the current item is looked up in newPlaylist by item and then
     * by URI. Example: service index -1 and current item found at 5 in newPlaylist, so
     * newPlaylist's current index becomes 5 before the service receives it.
     */
    private void syncServicePlaylist( Playlist newPlaylist ) 
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist curPlaylist = audioService.getPlaylist();
            if ( curPlaylist != null ) {
                Playlist.resetState( );
                // Both callers assign the field playlist to the new list before calling, so this
                // compares the service's list with newPlaylist itself.
                if ( !curPlaylist.matches( playlist ) )  {
                    if ( !curPlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    int index = curPlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.isSame( curPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                // Fall back to matching by URI
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                    }
                    
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The service's playback state is copied so the new list reports the state the
                // service is in.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, which hands newPlaylist over without
            // any index work.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }
    // /Receivers
    
    private void refreshPlaybackUi() 
    {
        // Rebuilds the control bar from the service; the seek bar is looked up on every call
        // because onStop clears it. When the service holds this playlist the bar is enabled and,
        // if a track is loaded, range, position, times and title are read back; otherwise
        // everything resets to the no_track state. Called on start, on service connection, on
        // Playing broadcasts and after playTrack.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );
                    
                    // Only a missing view or a blank or no_track status is replaced; a title
                    // already set by a broadcast stays.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        // Do not reset track title if there already is a valid one.
                        setTrackTitle( audioService.getTrackTitle() );
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // A position of -1 means none is known and shows as 0:00; any other value goes
                    // to the bar as progress and through TimeFormat.format to the text.
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        positionText = TimeFormat.format( position );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        positionText = "0:00";
                    }
                    setCurrentTimeText( positionText );
                    int total = audioService.getDuration();
                    setTotalTimeText( total != -1 ? TimeFormat.format( total ) : "0:00" );
                    if ( audioService.isPlaying() ) {
                        // The one-second progress loop starts only while audio is actually
                        // playing; progressUpdater reposts itself after that.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }
                
                // A new listener replaces the previous one on each refresh. User drags seek the
                // service only while it holds this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            // Allow changing position of paused item.
                            if ( fromUser && audioService != null ) {
                                if ( isPlayingCurrentPlaylist() ) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormat.format( progress ) );
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch( SeekBar seekBar )
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch( SeekBar seekBar )
                        {
                        }
                    }
                );

                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                // Service missing or on another playlist: disable seeking, zero both times, show
                // no_track and redraw the rows so none appears active.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Keeps exactly one of the two buttons visible: pause when isPlaying is true and the service
     * holds this playlist, play otherwise. playVisible true is the case that shows the pause
     * button and hides play.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) 
    {
        boolean playVisible;
        if ( isPlaying && isPlayingCurrentPlaylist() ) {
            playVisible = true;
        }
        else {
            playVisible = false;
        }

        if ( playButton == null ) {
            // The ImageButtons are from a separate music controls layout
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setVisibility( playVisible ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton == null ) {
            // The ImageButtons are from a separate music controls layout
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility( playVisible ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Tells whether the service holds this activity's playlist, as judged by isSameAs; it does not
     * check whether audio is currently playing.
     */
    private boolean isPlayingCurrentPlaylist( ) 
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * True only with the cache service bound and a non-empty path that exists on disk;
     * CacheSyncTask uses it to decide whether a kept or downloaded entry is still valid.
     */
    private boolean isCachedFileAvailable( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( fileName ).exists();
    }

    /**
     * Private preferences file named by SHARED_PREFS_NAME, shared by every instance of this
     * activity.
     */
    private SharedPreferences getPrefs() 
    {
        return getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
    }

    /**
     * Prefers the saved mode, then the activity's playlist, then the service, then OFF. Because
     * loadSavedRepeatMode supplies OFF when nothing is stored, the later fallbacks run only if
     * getPrefs returns null.
     */
    private RepeatMode getRepeatMode( ) 
    {
        RepeatMode mode = loadSavedRepeatMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order for shuffle, with SEQUENTIAL as the stored default and the last fallback.
     */
    private ShuffleMode getShuffleMode( ) 
    {
        ShuffleMode mode = loadSavedShuffleMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Reads the stored name, OFF when absent; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant, and setRepeatMode only ever stores constant names.
     */
    private RepeatMode loadSavedRepeatMode( ) 
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if ( prefs != null ) {
            String name = prefs.getString( PREF_REPEAT_MODE, RepeatMode.OFF.name() );
            mode = RepeatMode.valueOf( name );
        }
        
        return mode;
    }

    /**
     * Counterpart for shuffle; setShuffleMode stores constant names, so they parse back.
     */
    private ShuffleMode loadSavedShuffleMode( ) 
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if ( prefs != null ) {
            String name = prefs.getString( PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name() );
            mode = ShuffleMode.valueOf( name );
        }

        return mode;
    }

    /**
     * From API level M onward the user must grant write-settings access, which
     * Settings.System.canWrite reports; below it the method returns true without asking.
     */
    private boolean canWriteSettings() 
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        else {
            return true;
        }
    }

    /**
     * First step of setting a sound when write-settings access is missing: stores the request,
     * then asks for confirmation. OK opens the system write-settings screen for this package and
     * onActivityResult resumes the request; Cancel, a dismissed dialog or any other button clears
     * the pending values.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick( DialogInterface dialog, int which )
                {
                    switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package URI makes the settings screen open on this app's entry; it
                        // must match the application id.
                        intent.setData( Uri.parse( "package:com.ixlerel.dev422322.app734758" ) );
                        startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } );
    }
    
    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog( final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }  

    /**
     * One Toast reused for all showToast calls, so a new message replaces the text on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are skipped.
     */
    private void showToast( String message ) 
    {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Scrolls the list to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll( ) 
    {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            final int index = prefs.getInt( PREF_KEY_LIST_INDEX, 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index. playlist.state must be non-null because name() is called on
     * it.
     */
    private void saveListState() 
    {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( PREF_KEY_LIST_INDEX, index );
                    if ( playlist != null ) {
                        editor.putString( PREF_KEY_PLAYER_STATE, playlist.state.name() );
                        editor.putInt( PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName( ) 
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics( ) 
    {
        return getString( R.string.Audioplayer_1615764972_9197679f62_activity_title );
    }
    
    @Override
    public String[] getParentClassNamesArray( ) 
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable( ) 
    {
        return featureChecker.isFeatureEnabled( this, "material" );
    }
    
    @Override
    protected String getActivityTypeForAnalytics( ) 
    {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity( ) 
    {
        return false;
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( final int soundType ) 
    {
        int resId = 0;
        switch( soundType ) {
        case RINGTONE_TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RINGTONE_TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        
        return getString( resId );
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing the file name
     * and the largest acceptable age in milliseconds. The outcome arrives later as a broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist( long maxAgeInMilliseconds ) 
    {
        Intent intent = new Intent( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.action.LOAD", null, this, Audioplayer_1615764972_9197679f62_PlaylistManager.class );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", "Audioplayer_1615764972_9197679f62" + "_playlist" + ".json" );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds );
        startService( intent );
    }
    
    /**
     * Starts a full rebuild of the playlist from the track resource arrays. An empty playlist
     * carrying id, type, modes and class name is handed to the manager through setCurrentPlaylist
     * before the service starts, since the intent carries only resource ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, and the refresh spinner shows
     * until an expanded or error broadcast arrives.
     */
    private void expandPlaylist( ) 
    {
        Intent intent = new Intent( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1615764972_9197679f62_PlaylistManager.class );
        PlaylistBuilder builder = new PlaylistBuilder( this );
        // Same id as the static playlist built in onCreate.
        builder.id = "Audioplayer_1615764972_9197679f62" + "/" + "playlist_1";
        builder.playlistType = PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1615764972_9197679f62_track_files );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1615764972_9197679f62_track_titles );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1615764972_9197679f62_track_descriptions );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1615764972_9197679f62_track_types );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", "Audioplayer_1615764972_9197679f62" + "_playlist" + ".json" );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshProgress();
    }

    /**
     * Puts a progress view on the refresh item when the menu exists; otherwise progressPending
     * lets onCreateOptionsMenu do it once the menu is built.
     */
    private void showRefreshProgress() 
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshProgress() 
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }
        progressPending = false;
    }
    
    /**
     * Saves the activity's current playlist to the JSON file. The list itself goes to the manager
     * through the static setCurrentPlaylist before the service starts, since the intent carries
     * only the file name.
     */
    private void savePlaylist( )
    {
        // Save playlist
        Intent intent = new Intent( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.action.SAVE", null, this, Audioplayer_1615764972_9197679f62_PlaylistManager.class );
        intent.putExtra( "com.ixlerel.dev422322.app734758.PlaylistManager.extra.FILENAME", "Audioplayer_1615764972_9197679f62" + "_playlist" + ".json" );
        Audioplayer_1615764972_9197679f62_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }
    
    @Override
    protected void setContentView( ) 
    {
        setContentView( R.layout.audio_main );
    }
    
    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
        // Takes the AudioService instance from the binder's serviceReference and aligns it with
        // this screen: refresh the controls, share the service's list when it is the same
        // playlist, give it this playlist when it has none or an empty one, and start any track
        // the launch intent asked for.
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder ) 
        {
            audioService = (AudioService) ((ServiceBinder) binder ).serviceReference.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            isProgressLoggingEnabled();
            
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused ) {
                stopTitleBlink();
            }
            if ( playlist != null && audioService != null ) {
                Playlist aPlaylist = audioService.getPlaylist();
                if ( aPlaylist != null && aPlaylist.size() != 0 ) {
                    // When both refer to the same playlist, the activity adopts the service's
                    // instance so list and service share one object with the service's current
                    // index, and the adapter switches to it too. A different non-empty service
                    // list is left in place.
                    if ( playlist.isSameAs( aPlaylist ) ) {
                        playlist = aPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad( isPlayOnLoadEnabled() );
                        isPlayOnLoadEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( aPlaylist );
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it receives this activity's
                    // playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad( isPlayOnLoadEnabled() );
                }
                isPlayOnLoadEnabled();
                // A launch track takes precedence over a pending expand; whichever starts playback
                // here is consumed.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingExpand = false;
                }
                else if ( pendingExpand ) {
                    playTrack( 0 );
                    pendingExpand = false;
                }
            }

            // Indicators are refreshed from the saved modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The service is switched to the shared audio_cache.dat file first, then the cache
            // file named after this activity is merged in and deleted, and only then does
            // CacheSyncTask check entries, so it sees the merged data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToCache( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteCache( "Audioplayer_1615764972_9197679f62_cache.dat" );
            // A new task is created for each connection because an AsyncTask can be executed only
            // once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1615764972_9197679f62.this;
            cacheTask.execute();
            isPlayOnLoadEnabled();
        }
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // cacheRequest is dropped along with the connection.
            cacheBound = false;
            cacheRequest = null;
            isPlayOnLoadEnabled();
        }
    };
    // /Audio service connection

    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker( new Runnable()
    {
        // Each tick flips the time view. Example: with blinkVisible false the view is hidden and
        // the flag becomes true, so the next tick shows it again. Nothing happens until
        // setCurrentTimeText has looked up currentTimeView.
        @Override
        public final void run()
        {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Updates seek bar and time text from the service position, then reposts itself one second
        // later only while the service is playing. The chain ends when playback stops, when onStop
        // clears seekBar, or when there is no service reference.
        @Override
        public final void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }
                    else {
                        // A -1 position is passed to the bar, which ProgressBar clamps to its
                        // minimum, and the text shows 0:00.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };
    
    /**
     * Starts the blinker and makes the time view visible right away; skipped while the time view
     * has not been looked up.
     */
    void startTitleBlink( ) {
        if ( blinker != null && currentTimeView != null ) {
            blinker.start();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }
    
    private void stopTitleBlink( ) {
        if ( blinker != null ) {
            blinker.stop();
        }
    }


    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * the storage permission step runs next; otherwise the pending request is dropped. The base
     * class still receives every result.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode ) {
        case REQUEST_WRITE_SETTINGS:
            boolean allowed = canWriteSettings();
            if ( allowed ) {
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When it is granted the
     * sound is set at once and the pending values cleared. Otherwise a rationale dialog leads to
     * the permission request, or the request is made directly, and onRequestPermissionsResult
     * finishes using the pending values stored here. Example: REQUEST_ALARM_PERMISSION for row 4
     * with the permission granted calls setAsSound(4, RINGTONE_TYPE_ALARM).
     */
    private void setRingtoneWithPermission( int requestCode, int trackIndex ) 
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the request code, so the result is
                                // routed to the matching sound type.
                                ActivityCompat.requestPermissions( Audioplayer_1615764972_9197679f62.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
                return;
            }

            // The sound request code doubles as the permission request code.
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            return;
        }

        switch ( requestCode ) {
        case REQUEST_RINGTONE_PERMISSION:
            setAsSound( trackIndex, RINGTONE_TYPE_RINGTONE );
            break;
        case REQUEST_NOTIFICATION_PERMISSION:
            setAsSound( trackIndex, RINGTONE_TYPE_NOTIFICATION );
            break;
        case REQUEST_ALARM_PERMISSION:
            setAsSound( trackIndex, RINGTONE_TYPE_ALARM );
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finishes a sound request after the permission prompt. Only the first grant result is checked
     * because a single permission was requested. The row comes from pendingTrackIndex, and the
     * pending values are cleared afterwards for every request code, including those passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[], int[] grantResults )
    {
        switch ( requestCode ) {
        case REQUEST_RINGTONE_PERMISSION: 
            {
                // Uses pendingTrackIndex because the track index does not travel with the
                // permission result.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // permission was granted
                    setAsSound( pendingTrackIndex, RINGTONE_TYPE_RINGTONE );
                }
            }
            break;
        case REQUEST_NOTIFICATION_PERMISSION: 
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // permission was granted
                    setAsSound( pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION );
                }
            }
            break;
        case REQUEST_ALARM_PERMISSION: 
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // permission was granted
                    setAsSound( pendingTrackIndex, RINGTONE_TYPE_ALARM );
                }
            }
            break;
        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Start view listeners
    
    @Override
    public void onClick( View view )
    {
        // Dispatches the control bar buttons by view id; a null view is ignored.
        if ( view == null ) {
            return;
        }

        final int id = view.getId();
        // Play always hands this playlist to the service first, then sends the play action with
        // the playlist's current index, which can be -1 when no row is selected, or 0 when there
        // is no playlist.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                
                Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", currentIndex );
                playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0 );
                startService( playIntent );
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( pauseIntent );
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( stopIntent );
            }
        } else if ( id == R.id.prev ) {
            // Previous and next move the service when it holds this playlist; otherwise they only
            // move the selection in the activity's playlist and redraw the list, without starting
            // playback.
            boolean playing = isPlayingCurrentPlaylist();
            if ( playing) {
                Intent prevIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                startService( prevIntent );
            }
            else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if ( id == R.id.next ) {
            boolean playing = isPlayingCurrentPlaylist();
            if ( playing) {
                Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( nextIntent );
            }
            else {
                if ( playlist != null ) {
                    playlist.advance( AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            ShuffleMode shuffleMode = getShuffleMode();
            if ( shuffleMode == ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode ) {
            case OFF:
                setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                break;
            
            case ONE_TRACK:
                setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                break;
            
            case ALL_TRACKS:
                setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                break;
            default:
                break;
            }
        }
    }
    
    // /End view listeners
    
    @Override
    public final void onTrackSelected( int trackIndex ) 
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if ( trackIndex < 0 ) {
            return;
        }

        playTrack( trackIndex );
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Binds the playlist to the list, restores the scroll position, then starts any launch track
     * or pending expand. The first call creates an AudioListAdapter with this activity as its
     * listeners; later calls only swap the playlist. Playback starts only when the service is
     * preparing, or is paused while holding another playlist, so an active playback of this list
     * is not restarted.
     */
    private void refreshPlaylistView( ) 
    {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, 
                    R.layout.audio_list_row_audioplayer_1615764972_9197679f62 ) );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }
        restoreListScroll();
        
        // If the intent contains a track number or a pending start then play it now.
        if ( playlist != null && audioService != null ) {
            // autoPlayTrack is consumed even when no playback starts, so it cannot fire a second
            // time.
            if ( autoPlayTrack >= 0 ) {
                boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isPreparing() || ( audioService.isPaused() && !isPlaying ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                if ( !pendingExpand ) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isPreparing() || ( audioService.isPaused() && !isPlaying ) ) {
                    playTrack( 0 );
                }
            }
            // Reached after either branch, so the pending expand is cleared whether or not a track
            // started.
            pendingExpand = false;
        }
    }
    
    /**
     * statusText is recorded before the view is touched, so the title is kept in saved state even
     * when the view has not been found.
     */
    private void setTrackTitle( final String title ) 
    {
        statusText = title;
        if ( trackTitleView == null ) {
            // The TextView is from a separate music controls layout
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }
    /**
     * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound.
     * Checks run in order: external storage mounted, a playlist exists, the row is valid, the
     * source is not live, and, for ringtones only, the device has phone hardware; each failure
     * shows its own toast and stops.
     */
    private void setAsSound( int trackIndex, final int soundType ) 
    {
        if ( isExternalStorageAvailable() ) {
            if ( playlist != null ) {
                AudioItem item = ( playlist.isValidIndex( trackIndex ) ) ? playlist.getItem( trackIndex ) : null;
                if ( item == null ) {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    return;
                }
                else                {
                    if ( item.source.isLive() ) {
                        Toast.makeText( this, 
                                      getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), 
                                      Toast.LENGTH_LONG ).show();
                        return;
                    }
                    
                    if ( !hasPhoneHardware() && soundType == RINGTONE_TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    
                    // The service receives the whole AudioItem plus the playlist folder so it can
                    // locate the file.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.ixlerel.dev422322.app734758.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.ixlerel.dev422322.app734758.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_TYPE", soundType );
                    startService( intent );
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), 
                            Toast.LENGTH_LONG ).show();
        }
    }
    
    // Convenience methods    

    private boolean hasPhoneHardware( ) 
    {
        // A missing TelephonyManager counts as phone hardware present; only PHONE_TYPE_NONE means
        // no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /** Checks if external storage is mounted */
    private static boolean isExternalStorageAvailable() 
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            return true;
        }
        return false;
    }
    
    // /Convenience methods
    
    // Service methods

    private void playTrack( final int trackIndex ) 
    {
        // Selects and plays a row. The playlist's current index is set first; the item is then
        // read from the adapter, and nothing is sent when the row has no item or no service
        // reference exists yet.
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( trackIndex ) : null;
        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                // Play-on-load is turned off; the play intent below carries the row to start.
                audioService.setPlayOnLoad(false);
                
                Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", trackIndex );
            
                startService( playIntent );
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // After a disconnect the service is bound again with the same intent and the
                // connection callback refreshes the controls; while bound, the refresh happens
                // now.
                if ( !serviceBound ) {
                    bindRequested = true;
                    bindService( playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    // /Service methods

    private void setTotalTimeText( String time ) 
    {
        // Looked up lazily because the TextView belongs to the inflated music controls; a missing
        // view is skipped.
        if ( totalTimeView == null ) {
            // The TextView is from a separate music controls layout
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }

    private void setCurrentTimeText( String time ) 
    {
        if ( currentTimeView == null ) {
            // The TextView is from a separate music controls layout
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }
    
    // AppCompatActivity implementation
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Sets up the screen in a fixed order: inflate the music controls, wire the buttons, build
        // the list, restore saved UI state, read the launch track, then get a playlist either
        // through the manager or directly from resources.
        super.onCreate( savedInstanceState );
        
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        
        setToolbarTitle( R.string.Audioplayer_1615764972_9197679f62_activity_title );

        // The controls must be inflated before the findViewById calls below, which look for
        // buttons inside them.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID leaves the inflated root with the id declared in its own layout.
            stub.setInflatedId( View.NO_ID );
            View mediaControls = stub.inflate();
            if ( mediaControls == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            // The ImageButtons are from a separate music controls layout
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            // The ImageButtons are from a separate music controls layout
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        
        button = (ImageButton) findViewById( R.id.next );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        // Setup list
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size lets RecyclerView skip relayout of the list view itself when adapter contents
        // change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // /Setup list
        
        if ( themeId == -1 ) {
            themeId = AppHelper.getDefaultThemeId( this );
        }
        
        // Restore UI state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a metadata fetch was pending;
        // it forces a fresh playlist load below.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean( EXTRA_SHOWING_TRACK_INFO );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( EXTRA_LAST_BAD_HTML );
            pendingInfoItem = savedInstanceState.getParcelable( EXTRA_GETTING_TRACK_INFO );
            if ( pendingInfoItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( EXTRA_TRACK_INFO_TITLE  );
            trackInfoAlbum = savedInstanceState.getString( EXTRA_TRACK_INFO_ALBUM  );
            trackInfoArtist = savedInstanceState.getString( EXTRA_TRACK_INFO_ARTIST  );
            trackInfoYear = savedInstanceState.getString( EXTRA_TRACK_INFO_YEAR  );
            trackInfoShoutcast = savedInstanceState.getString( EXTRA_TRACK_INFO_SHOUTCAST  );
            trackInfoDescription = savedInstanceState.getString( EXTRA_TRACK_INFO_DESCRIPTION  );
            trackInfoScrollY = savedInstanceState.getInt( EXTRA_TRACK_INFO_SCROLL_Y, 0 );

            // Re-applying the saved status keeps the title from before recreation.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            progressPending = savedInstanceState.getBoolean( EXTRA_PROGRESS_ON_READY );
            needRefreshAction = savedInstanceState.getBoolean( EXTRA_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( EXTRA_PLAYLIST_EXPANDABLE );
        }
        else {
            restoringTrackInfo = false;
        }
        // /Restore UI state

        // Retrieve extras on intent that launched the activity, unless a recreated activity has
        // played its launch track already
        final Intent intent = getIntent();
        // The launch track is read only on a fresh start, so a recreated activity does not play it
        // again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        
        pendingExpand = false;
        // While the manager is busy loading or expanding, its broadcast brings the playlist; only
        // otherwise is one loaded or built here.
        boolean managerBusy = Audioplayer_1615764972_9197679f62_PlaylistManager.isLoading( this );
        if ( !managerBusy ) {
            // An expandable playlist needs the manager and gets the refresh action; a plain one is
            // built here from the same four resource arrays.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1615764972_9197679f62_track_types, R.array.Audioplayer_1615764972_9197679f62_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Load the cached playlist; if it fails or is expired then a full expand is needed
                long maxAgeInMilliseconds = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_CACHE_EXPIRATION_MILLISECS : 0L;
                loadPlaylist( maxAgeInMilliseconds );
            }
            else {
                // Simple static playlist, just expand here because there are not many items
                PlaylistBuilder builder = new PlaylistBuilder( this );
                // Same id as in expandPlaylist, so both paths yield a playlist with one id.
                builder.id = "Audioplayer_1615764972_9197679f62" + "/" + "playlist_1";
                PlaylistBuilder resourceBuilder = builder.withResources( this, 
                                        R.array.Audioplayer_1615764972_9197679f62_track_files, 
                                        R.array.Audioplayer_1615764972_9197679f62_track_titles, 
                                        R.array.Audioplayer_1615764972_9197679f62_track_descriptions, 
                                        R.array.Audioplayer_1615764972_9197679f62_track_types );
                
                resourceBuilder.playlistType = PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // Built synchronously, so the list shows at once without any manager broadcast.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On recreation playlistExpandable and needRefreshAction came from the bundle; a fresh
            // start computes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1615764972_9197679f62_track_types, R.array.Audioplayer_1615764972_9197679f62_track_files );
            }
            // The spinner is shown while the manager is still loading; its broadcast delivers the
            // playlist later.
            boolean loading = Audioplayer_1615764972_9197679f62_PlaylistManager.isLoading(this);
            if ( loading ) {
                showRefreshProgress();
            }
        }
        // /Retrieve extras on intent that launched the activity

        // Volume buttons will adjust stream volume.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBannerAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        
        // Run last so the inflated controls exist when they are tinted.
        applyToolbarColors( -1 );
    }
 
    @Override
    public void onStart()
    {
        // Binds both services and registers the three local receivers, each guarded so a repeated
        // onStart does not duplicate them, then shows the controls in their unbound state until
        // the service connects.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode( this );

        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent( "com.ixlerel.dev422322.app734758.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheBound ) {
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }
        
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.ixlerel.dev422322.app734758.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.broadcast.ERROR" );
            // Broadcasts without categories still match this filter; one carrying any other
            // category would not.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.ixlerel.dev422322.app734758.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ixlerel.dev422322.app734758.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }
        
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ixlerel.dev422322.app734758.Audioplayer_1615764972_9197679f62.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }
        
        refreshPlaybackUi();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onPause() 
    {
        super.onPause();

        // Saves scroll position and player state each time the activity leaves the foreground.
        saveListState();
        retainingConfig = false;
    }
    
    @Override
    public void onStop( ) 
    {
        // Releases what onStart acquired: cancels the cache sync, unbinds both services,
        // unregisters the receivers, drops the cached views so progress updates stop, and hides
        // the refresh spinner.
        super.onStop();

        // Save playlist if it was expanding and was moved to background.
        if ( playlistExpandable && !Audioplayer_1615764972_9197679f62_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {  
            cacheTask.cancel( true );
            cacheTask = null;
        }
        
        // Unbinds when connected or still pending; resetting bindRequested lets onStart bind again.
        if ( serviceBound || bindRequested ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        
        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        
        // Clearing seekBar ends the progressUpdater chain; both views are looked up again on the
        // next refresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    @Override
    protected void onUserLeaveHint( )
    {
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // On return from the background an expandable playlist follows the manager's stored
        // status: EXPANDED triggers a new expand, SAVED a load with the 24-hour limit, and any
        // other status does nothing.
        if ( playlistExpandable ) {
            AdManager.refreshAds();
            
            PlaylistStatus status = Audioplayer_1615764972_9197679f62_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } 
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( PLAYLIST_CACHE_EXPIRATION_MILLISECS );
            } 
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onDestroy( )
    {
        // Cancels a running metadata task and drops the pending item and the service reference.
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        super.onSaveInstanceState( outState );

        if ( pendingInfoItem != null ) {
            outState.putParcelable( EXTRA_GETTING_TRACK_INFO, pendingInfoItem );
        }

        outState.putString( EXTRA_LAST_BAD_HTML, lastBadHtml );
        
        outState.putBoolean( EXTRA_SHOWING_TRACK_INFO, showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        outState.putString( EXTRA_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( EXTRA_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( EXTRA_TRACK_INFO_YEAR, trackInfoYear );
        
        outState.putString( EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        
        outState.putBoolean( EXTRA_PROGRESS_ON_READY, progressPending );
        outState.putBoolean( EXTRA_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor )
    {
        // A background of -1 means none was provided and the control bar keeps its color; the
        // foreground is always passed on, and -1 there makes applyToolbarColors use the toolbar
        // theme.
        if ( backgroundColor != -1 ) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( foregroundColor );
    }

    // /AppCompatActivity implementation

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The share item is pinned to the toolbar or removed; the refresh item stays only when
        // needRefreshAction is set, and a spinner requested earlier is applied now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( showShareAction ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } 
        else {
            menu.removeItem( R.id.share );
        }
        
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending ) {
                showRefreshProgress();
            }
        } 
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the radio entries matching the saved shuffle and repeat modes each time the menu
        // opens.
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null ) {
                MenuItem checkedItem = subMenu.findItem( getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null ) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem( checkedId );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Returns true when handled, otherwise the base class's answer. The shuffle entries leave
        // handled false, so they also reach the base class after switching mode.
        boolean handled = false;

        switch ( item.getItemId() ) {
        case R.id.goto_current_track:
            // Only reports that there is no current track.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
            break;

        case R.id.share:
            {
                // Share text: with a service track, its title wrapped in listening_to unless it is
                // no_track, plus the item URI; otherwise the activity's current item through
                // buildNowPlayingText; and when still empty, listening_to with the app name.
                String nowPlaying = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getTrackTitle();
                    if ( title != null && title.length() > 0 ) {
                        if ( !title.equals( getString( R.string.no_track ) ) ) {
                            nowPlaying = getString( R.string.listening_to, title );
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null ) {
                        if ( currentItem.hasUri() ) {
                            if ( nowPlaying.length() > 0 ) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText( currentItem );
                }
                
                if ( nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.listening_to, AppHelper.getAppName( this, themeId ) );
                }
                
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                startActivity( sendIntent );

                handled = true;
            }
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode( ShuffleMode.SEQUENTIAL, null );
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode( ShuffleMode.SHUFFLE, null );
            break;
        case R.id.repeat_mode_off:
            // Repeat entries act only when a playlist exists.
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.OFF, null );
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            break;

        case R.id.refresh:
            {
                // Saves the scroll position before expanding so the rebuilt list reopens at the
                // same row.
                saveListState();
                expandPlaylist( );
            
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
            }
            break;

        // Stop counts as handled even when no service reference exists.
        case R.id.stop:
            if ( audioService != null ) {
                Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( stopIntent );
            }
            handled = true;
            break;

        default:
            break;
        }
        
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public final void onPopulateContextMenu( ContextMenu menu, int position )
    {
        // Builds the long-press menu for a valid row. Each entry's item id is the row position and
        // its group id the action that onContextItemSelected switches on. Example: long-pressing
        // row 4 on a phone adds the ringtone entry as group 1, id 4. Track info, group 6, is added
        // only when the row has an item.
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            
            if ( ringtoneEnabled ) {
                // Ringtone is offered only on devices with phone hardware.
                if ( hasPhoneHardware() ) {
                    menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
                }
            }
            if ( notificationEnabled ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the row position; -1 means no row, and such items go to the base
        // class.
        final int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }
        
        boolean handled = false;
        switch( item.getGroupId() ) {
        // Groups 1 to 3 set a sound: with write-settings access the storage step runs directly,
        // otherwise the user is sent to the settings screen first.
        case 1:
            if ( ringtoneEnabled ) {
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission( REQUEST_RINGTONE_PERMISSION, position );
                }
                else {
                    requestWriteSettingsPermission( REQUEST_RINGTONE_PERMISSION, position );
                }
            }
            handled = true;
            break;
        case 2:
            if ( notificationEnabled ) {
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission( REQUEST_NOTIFICATION_PERMISSION, position );
                }
                else {
                    requestWriteSettingsPermission( REQUEST_NOTIFICATION_PERMISSION, position );
                }
            }
            handled = true;
            break;
        case 3:
            if ( alarmEnabled ) {
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission( REQUEST_ALARM_PERMISSION, position );
                }
                else {
                    requestWriteSettingsPermission( REQUEST_ALARM_PERMISSION, position );
                }
            }
            handled = true;
            break;
        // Share builds text for the selected row and falls back to listening_to with the app name.
        case 4:
            if ( shareEnabled ) {
                Intent sendIntent = null;
                if ( this.playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        String description = buildNowPlayingText( audioItem );
                        if ( description.length() == 0 ) {
                            description = getString( R.string.listening_to, AppHelper.getAppName( this, themeId ) );
                        }
                        
                        sendIntent = new Intent( Intent.ACTION_SEND );
                        sendIntent.setType( "text/plain" );
                        sendIntent.putExtra( Intent.EXTRA_TEXT, description );
                    }
                    else {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                
                if ( sendIntent != null ) {
                    startActivity( sendIntent );
                }
            }
            handled = true;
            break;
        // Group 11 queues a download of a remote, non-live item with a PendingIntent that plays
        // the row, bundling a second PendingIntent that reloads the stored playlist. Each gets its
        // own code from RequestCodeGenerator; with flags 0 a PendingIntent matching an existing
        // code and intent would be reused with its old extras.
        case 11:
            if ( this.playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null && audioItem.isRemote() && !audioItem.source.isLive() ) {
                    int requestCode = RequestCodeGenerator.next();
                    // Once downloaded, resume playing this track
                    String title = audioItem.title;
                    Intent playIntent = new Intent( "com.ixlerel.dev422322.app734758.audio.action.PLAY", null, this, AudioService.class );
                    playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.TRACK_INDEX", position );
                    playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYER_TYPE", 0 );
                    if ( playlist != null ) {
                        playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYLIST_ID", playlist.id );
                    }
                    playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1615764972_9197679f62_PlaylistManager.getPrefix() );
                    if ( title != null && !title.isEmpty() ) {
                        playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.TITLE", title );
                    }
                    Intent playlistLoadIntent = Audioplayer_1615764972_9197679f62_PlaylistManager.createLoadIntent( this, "Audioplayer_1615764972_9197679f62_playlist.json" );
                    playIntent.putExtra( "com.ixlerel.dev422322.app734758.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), playlistLoadIntent, 0 ) );
                    PendingIntent clickAction = PendingIntent.getService( this, requestCode, playIntent, 0 );
                    
                    if ( clickAction != null ) {
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent carries the URI and the autoplay PendingIntent.
                        if ( audioCacheService != null ) {
                            audioCacheService.enqueueDownload( audioItem.uri, false, true, clickAction );
                        }
                        else {
                            Intent intent = new Intent( "com.ixlerel.dev422322.app734758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.ixlerel.dev422322.app734758.extra.AUTOPLAY", true );
                            intent.putExtra( "com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT", clickAction );
                            startService( intent );
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            
            handled = true;
            break;
        // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent.
        case 12:
            if ( this.playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null && audioItem.isRemote() && !audioItem.source.isLive() ) {
                    if ( audioCacheService == null ) {
                        Intent intent = new Intent( "com.ixlerel.dev422322.app734758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.ixlerel.dev422322.app734758.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                    else {
                        audioCacheService.downloadFile( audioItem.uri );
                    }
                }
            }
            handled = true;
            break;
        // Group 13 cancels a download only when the cache service is bound.
        case 13:
            if ( this.playlist != null ) {
                if ( audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
            }
            handled = true;
            break;
        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
            playTrack( position );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Groups 16 and 17 pause or stop only when the service holds this playlist and the row is
        // playable.
        case 16:
            if ( audioService != null && this.playlist != null ) {
                boolean playingList = playlist.isSameAs( audioService.getPlaylist() );
                boolean playable = playingList && playlist.isPlayable( position );
                if ( playable ) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            handled = true;
            break;
        case 17:
            if ( audioService != null && this.playlist != null ) {
                boolean playingList = playlist.isSameAs( audioService.getPlaylist() );
                boolean playable = playingList && playlist.isPlayable( position );
                if ( playable ) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            handled = true;
            break;
        // Group 18 rewinds: a playable row in the playing list is also seeked to 0, and with the
        // cache service bound its stored progress resets to 0 in either case; the rows then
        // redraw.
        case 18:
            if ( audioService != null && this.playlist != null ) {
                boolean playingList = playlist.isSameAs( audioService.getPlaylist() );
                boolean playable = playingList && playlist.isPlayable( position );
                boolean changed = false;
                if ( playable ) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null ) {
                        audioCacheService.setItemProgress( this.playlist.getUri(position), 0 );
                    }
                    changed = true;
                } else if ( audioCacheService != null ) {
                    audioCacheService.setItemProgress( this.playlist.getUri(position), 0 );
                    changed = true;
                }
                if ( changed ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
        // Group 19 deletes the cached file, directly or through a DELETE intent when the service
        // is not bound.
        case 19:
            if ( this.playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null ) {
                    if ( audioCacheService == null ) {
                        Intent intent = new Intent( "com.ixlerel.dev422322.app734758.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.ixlerel.dev422322.app734758.extra.FROM_URI", audioItem.uri );
                        startService( intent );
                    }
                    else {
                        audioCacheService.deleteCacheFile( audioItem.uri );
                    }
                }
            }
            handled = true;
            break;
            
        // Group 6 stores the row as pendingInfoItem and shows the progress dialog; onPrepareDialog
        // starts the metadata fetch for it.
        case 6:
            if ( this.playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null ) {
                    pendingInfoItem = audioItem;
                    showDialog( GETTING_TRACK_INFO_DIALOG_ID );
                }
            }
            handled = true;
            break;
            
        default:
            // Unknown groups go to the base class and return its answer.
            return super.onContextItemSelected( item );
        }
        

        return handled;
    }

    /**
     * Last step for live stream info: clears the task state, then on the UI thread closes the
     * progress dialog, fills the fields and shows the info dialog scrolled to the top.
     */
    private void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) 
    {
        infoTask = null;
        pendingInfoItem = null;
        
        if ( handler != null ) {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                    fillTrackInfo( item, info );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG_ID );
                    isNewBadHtml( item.uri );
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional Shoutcast info. With real info the title
     * gains the stream description and the Shoutcast section lists status, listeners, peak,
     * maximum and bitrate; otherwise the title is the item's own and the section is empty. Artist,
     * album and year are always reset, and the descriptor callback fills them afterwards when it
     * has them.
     */
    private void fillTrackInfo( AudioItem item, ShoutcastInfo info )
    {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
        // info.
        if ( info != null && info != ShoutcastInfo.empty() ) {
            String newline = System.getProperty( "line.separator" );
            // Example: title "Song" with description "Live mix" gives "Song", two line separators,
            // then "Live mix".
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;
            shoutcast = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline
                    + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline
                    + getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline
                    + getString( R.string.metadata_max_listeners, info.maxListeners ) + newline
                    + getString( R.string.metadata_bitrate, info.bitrate );
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill and clears showingTrackInfo when closed by OK or cancelled. The
     * progress dialog cancels a running metadata task when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        
        switch ( id )
        {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from( this );
            trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
            
            dialog = new AlertDialog.Builder( this ).setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progress = new ProgressDialog( this );
            dialog = progress;
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            progress.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel( DialogInterface dialog )
                {
                    // With no task running, cancelling just lets the dialog close.
                    if ( infoTask != null ) {
                        infoTask.cancel( true );
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                    }
                }
            });

            break;
        default:
            dialog = super.onCreateDialog( id );
        }
        
        return dialog;
    }
    
    /**
     * Runs before each display of a managed dialog, including the automatic re-show after
     * recreation. For the info dialog it fills the sections; for the progress dialog it starts the
     * matching metadata lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog(id, dialog);
        
        switch ( id ) {
        case TRACK_INFO_DIALOG_ID:
            // Each section below is visible only when its text is non-empty; heading, divider line
            // and text are shown or hidden together.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }
                
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                
                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                
                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                
                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after the text is laid out,
                            // restoring the saved offset.
                            scrollView.post( new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    });
                        }
                    }
                }
                else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
            }

            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            // Three lookups: live streams query Shoutcast, assets read their own file, and
            // anything else is read remotely. Each path ends by closing this dialog and, on
            // success, showing the info dialog.
            final AudioItem item = pendingInfoItem;
            if ( item != null ) {
                if ( item.source.isLive() ) {
                    // A live URI that failed before skips the query and shows the item's own info
                    // at once.
                    boolean newHtml = isNewBadHtml( item.uri );
                    if ( newHtml ) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask sniffer = new ShoutcastInfoTask( new ShoutcastInfoTask.MetadataCallback()
                        {
                            @Override
                            public void onRetrieved( ShoutcastInfo info )
                            {
                                showTrackInfo( item, info );
                            }

                            @Override
                            public void onResponse( String html, int httpResponseCode )
                            {
                                // For codes -3 and -1 the URI is kept as lastBadHtml, so it is not
                                // asked again; every failure closes dialog 3 and says so.
                                if ( httpResponseCode == -3 || httpResponseCode == -1 ) {
                                    lastBadHtml = item.uri;
                                }
                                infoTask = null;
                                pendingInfoItem = null;
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                                        Toast.makeText( Audioplayer_1615764972_9197679f62.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                                    }
                                });
                            }
                        });

                        infoTask = sniffer;
                        // The task runs with the stream URI and reports through the callbacks
                        // above.
                        sniffer.execute( item.uri );
                        
                        // Return so the dialog receives focus
                        return;
                    }

                    showTrackInfo( item, ShoutcastInfo.empty() );
                    return;
                }

                pendingInfoItem = item;
                TrackInfoTask.DescriptorCallback callback = new TrackInfoTask.DescriptorCallback()
                {
                    @Override
                    public void onRetrieved( AudioDescriptor descriptor )
                    {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                        fillTrackInfo( item, null );
                        if ( descriptor != null ) {
                            trackInfoArtist = descriptor.artist;
                            trackInfoAlbum = descriptor.album;
                            trackInfoYear = descriptor.year;
                        }
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( TRACK_INFO_DIALOG_ID );
                    }
                };

                // Assets are opened through AssetManager with the playlist folder as prefix.
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if ( item.isAsset() ) {
                    AssetDescriptorTask task = new AssetDescriptorTask( callback );
                    infoTask = task;
                    
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + url : url;
                        task.execute( getAssets().openFd( path ) );
                        
                        // Return so the dialog receives focus
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still shows what the item
                        // itself provides.
                        e.printStackTrace();
                        
                        infoTask = null;
                        pendingInfoItem = null;
                        if ( handler != null ) {
                            handler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Show what is known about the item without the file metadata
                                        removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                                        fillTrackInfo( item, null );
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( TRACK_INFO_DIALOG_ID );
                                    }
                                });
                        }
                        return;
                    }
                }

                // Items that are neither live nor assets go to RemoteInfoTask, which reports to
                // the same callback.
                RemoteInfoTask task = new RemoteInfoTask( callback );
                infoTask = task;
                task.execute( item.uri );
                
                // Return so the dialog receives focus
                return;
            }
            else {
                // With no pending item there is nothing to fetch, so the dialog is closed from a
                // posted runnable after this call returns.
                if ( handler != null ) {
                    handler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                                }
                            });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true if the given URI differs from the last one that delivered bad HTML.
     * 
     * @param uri
     *            The URI to be checked.
     */
    private boolean isNewBadHtml( String uri ) 
    {
        // A null lastBadHtml makes every non-null URI new; a null URI is never new.
        return uri != null && ( !uri.equals( lastBadHtml ) );
    }
    
    /**
     * Builds share text for an item: the title with any artist, album and year in brackets, then
     * the URI when the item has one. Without a title the URI alone is used, and the result is
     * always wrapped in the listening_to string. Example: title "Song", artist "Band", no album,
     * year "Y" and uri "u" give "Song (Band, Y) u".
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                boolean hasDetails = artistExists || albumExists || yearExists;
                if ( hasDetails ) {
                    // Details are joined with commas in artist, album, year order, skipping the
                    // missing ones.
                    String text = title + " (";
                    if ( artistExists ) {
                        text += artist;
                        if ( albumExists ) text += ", " + album;
                        if ( yearExists ) text += ", " + year;
                    } else if ( albumExists ) {
                        text += album;
                        if ( yearExists ) text += ", " + year;
                    } else if ( yearExists ) {
                        text += year;
                    }
                    title = text + ")";
                }
                if ( item.hasUri() ) {
                    nowPlaying = ( title.length() > 0 ? title + " " : title ) + item.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else if ( item.uri != null && item.uri.length() > 0 ) {
                nowPlaying = item.uri;
            }
        }
        
        return getString( R.string.listening_to, nowPlaying );
    }
}
