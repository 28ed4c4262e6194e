/*
 * Binds a Playlist to list rows and builds each row's long-press menu. Row text comes from two
 * string arrays indexed by enum ordinal: playback states for the playlist's current track while it
 * is not stopped, and the shared audio cache's status for every other row. Clicks and menus report
 * the adapter position through the two callbacks; every menu item id is that position and its
 * group is the action, so one handler can read both from the chosen item.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tracks of a playlist, one row each: the title, and the track's playback or cache status. A
 * tap selects the track; a long press opens its menu, which the player fills and to which each
 * row adds the actions that apply to it (groups 11 to 19).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuCallback {
        void onPopulateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Indexed by AudioService.PlaybackState ordinal, so its entries must follow Preparing,
     * Stopped, Playing, Paused in that order.
     */
    private final String[] playbackStates;
    /**
     * Indexed by CacheItem.CacheStatus ordinal, so it must follow that enum's order and cover each
     * of its values.
     */
    private final String[] cacheStates;
    private final OnItemClickListener clickListener;
    private final ContextMenuCallback menuCallback;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, ContextMenuCallback menuCallback,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playbackStates = context.getResources().getStringArray(R.array.audio_playback_states);
        this.cacheStates = context.getResources().getStringArray(R.array.audio_cache_states);
        this.clickListener = clickListener;
        this.menuCallback = menuCallback;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound; a null playlist shows no rows, since getItemCount and getItem
        // treat it as empty.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /** The playback state of the row: that of the playlist on its current track, else stopped. */
    private AudioService.PlaybackState playbackState(int position) {
        // Example: with current index 3 and the playlist Paused, row 3 shows Paused while row 4 is
        // Stopped and so shows its cache status.
        return position == playlist.getCurrentIndex() ? playlist.state : AudioService.PlaybackState.Stopped;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        AudioService.PlaybackState playback = playbackState(position);
        // A URI missing from the shared cache, or a cache that is not loaded, shows the status of
        // CacheItem.empty().
        holder.status.setText(playback != AudioService.PlaybackState.Stopped
                ? playbackStates[playback.ordinal()]
                : cacheStates[AudioCacheMap.findSharedItem(item.uri).status.ordinal()]);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing;
            // it is passed on as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The player's callback fills the menu before the row adds its own actions.
            menuCallback.onPopulateContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            // When Playlist.getItem returns null, only the player's items are shown.
            if (item == null) {
                return;
            }
            CacheItem cached = AudioCacheMap.findSharedItem(item.uri);
            boolean downloading = cached.status == CacheItem.CacheStatus.QUEUED || cached.status == CacheItem.CacheStatus.DOWNLOADING;
            // Downloads are offered only for remote files, never live streams or bundled assets,
            // and only when no kept copy exists and none is queued or running. Example: a REMOTE
            // track whose cache item is DOWNLOADING gets Cancel instead of the two download items.
            boolean downloadable = item.isRemote() && !item.source.isLive() && !cached.keep && !downloading;
            AudioService.PlaybackState playback = playbackState(position);
            // A Preparing track gets none of play, resume, pause, stop or restart; stop and
            // restart need a track loaded in the player.
            boolean loaded = playback == AudioService.PlaybackState.Playing || playback == AudioService.PlaybackState.Paused;
            addIf(menu, downloadable, 11, position, R.string.audio_context_menu_download_and_play);
            addIf(menu, downloadable, 12, position, R.string.audio_context_menu_download);
            addIf(menu, downloading, 13, position, R.string.audio_context_menu_cancel_download);
            addIf(menu, playback == AudioService.PlaybackState.Stopped, 14, position, R.string.audio_context_menu_play);
            addIf(menu, playback == AudioService.PlaybackState.Paused, 15, position, R.string.audio_context_menu_resume);
            addIf(menu, playback == AudioService.PlaybackState.Playing, 16, position, R.string.audio_context_menu_pause);
            addIf(menu, loaded, 17, position, R.string.audio_context_menu_stop);
            addIf(menu, loaded, 18, position, R.string.audio_context_menu_restart);
            addIf(menu, cached.keep, 19, position, R.string.audio_context_menu_delete_cached_copy);
        }

        private void addIf(ContextMenu menu, boolean applies, int group, int position, int title) {
            if (applies) {
                menu.add(group, position, 0, title);
            }
        }
    }
}
