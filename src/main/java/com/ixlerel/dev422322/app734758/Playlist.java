/*
 * Holds an audio player's tracks and its current track, and picks the next or previous track by
 * play order and repeat mode. Play order is either the item order or, under SHUFFLE, a shuffled
 * list of item positions; advance and previous find the current track's place in that order
 * through positionOfCurrent and step from there. PlaylistBuilder makes a playlist from resource
 * string arrays and fetches the XML feed of each feed row. PlaylistLoader writes a playlist to a
 * JSON file and reads it back, and open must succeed before load.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio player, which one is current, and the order and repeat rules that pick
 * the next one. Its bundled tracks are assets in the folder named like its id.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUri = "";
    public String author = "";
    public String link = "";
    public String genre = "";
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Assigned only by build, which gives a copy, and filled only by load; sharesTracksWith
     * compares this reference.
     */
    private List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order: positions into items. */
    private List<Integer> order;
    /**
     * -1 means no current track; getCurrentItem then gives null, and advance starts at the first
     * track in play order.
     */
    private int currentIndex = -1;

    /** Comparisons keep no state between calls, so there is nothing to reset before them. */
    public static void resetState() {
    }

    /** Whether the track types name a podcast feed with a file, which makes the playlist expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Rows are paired by index, only as far as the shorter array reaches, and the first feed
        // row with a non-empty file decides.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromTypeName(types[i]) == AudioItem.Source.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists with different tracks can still count as the
        // same one.
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Compares track by track in position order with AudioItem.isSame, and a size difference
        // ends it at once.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether both hold one and the same list of tracks. */
    public boolean sharesTracksWith(Playlist other) {
        // This is reference identity of the list, not equal contents; every build call and every
        // load makes its own list.
        return other != null && other.items == items;
    }

    public int size() {
        return items.size();
    }

    /** The track at the index, null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check: an out-of-range index makes getCurrentItem return null and
     * positionOfCurrent return -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equals: a different object with the same fields is not found, and the
            // first match wins.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on the uri alone and returns the first hit, so with duplicate URIs the later
            // tracks are never found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isPlayable(int index) {
        // A track with an empty uri stays in the list but counts as not playable.
        return isValidIndex(index) && items.get(index).uri.length() > 0;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    /** A new random play order. */
    public void shuffle() {
        // Lists the positions 0 to size-1 and shuffles them. Three tracks may give [2, 0, 1],
        // which plays track 2 first, then 0, then 1. Calling this again changes the order but
        // leaves currentIndex as it is.
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /**
     * Maps a place in play order to an item index. In SEQUENTIAL mode the two are equal. Under
     * SHUFFLE, an order that is missing or that has a different length from the track list is
     * reshuffled first.
     */
    private int trackAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order.get(position);
        }
        return position;
    }

    /**
     * Searches play order for the current track in linear time, and gives -1 when currentIndex
     * names no track, such as the -1 of a fresh playlist.
     */
    private int positionOfCurrent() {
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last one the order starts again under ALL_TRACKS. Returns false when there is no next track,
     * and the current one stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK, and a manual skip still moves on.
        // currentIndex is left unchanged, so the same track plays again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOfCurrent gives -1, so this starts at position 0.
        // Example: with order [2, 0, 1], current track 0 is at position 1, so next is position 2,
        // which is track 1.
        int next = positionOfCurrent() + 1;
        // From the last position (track 1 at position 2 in that example), next is 3, past the end.
        // ALL_TRACKS wraps to position 0, which is track 2; any other mode returns false and keeps
        // the current track.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track in play order; before the first, the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track this gives -2, which lands on the last track under ALL_TRACKS and
        // on the first track otherwise.
        int previous = positionOfCurrent() - 1;
        if (previous < 0) {
            // Without ALL_TRACKS, going back from the first position stays on that position.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(previous);
    }

    /**
     * Makes a playlist from the rows of the track arrays (file, title, description, type). A
     * podcast feed row is fetched, and each entry with an enclosure becomes a remote track; a feed
     * that cannot be read leaves the builder with no playlist to build.
     */
    public static class PlaylistBuilder {

        private static final String TAG = "PlaylistBuilder";

        public String id = "";
        public String title = "";
        public String description = "";
        public String imageUri = "";
        public String author = "";
        public String link = "";
        public String genre = "";
        public String className = "";
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks in row order, with each feed's entries in place of its row; build
         * copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that another thread can call isRunning, isPending and cancel
         * while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A playlist titled with the app's name. */
        public PlaylistBuilder(Context context) {
            title = AppHelper.getAppName(context, AppHelper.getDefaultThemeId(context));
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            return addTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // Cancel is checked before each row, so it stops the loop after the current row, and
            // the tracks added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // titles, descriptions and types may be shorter than files: a missing entry reads
                // as an empty string.
                AudioItem.Source source = AudioItem.Source.fromTypeName(i < types.length ? types[i] : "");
                if (source == AudioItem.Source.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", source));
                }
            }
            // finished is set even when cancel ended the loop, so isPending is false afterwards in
            // either case.
            running = false;
            finished = true;
            return this;
        }

        private void addFeed(String url) {
            try {
                // This is blocking network I/O on the calling thread, and Android refuses network
                // access on the main thread, so addTracks must run off it when any row is a feed.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML itself.
                    parser.setInput(in, null);
                    AudioItem entry = null;
                    // Cancel is also checked between parse events, so a long feed stops early, and
                    // the entries already added stay.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String name = parser.getName();
                        // Each item start tag opens a new entry. Title, description and enclosure
                        // are taken only while an entry is open, so the channel's own title and
                        // description before the first item are skipped.
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            entry = new AudioItem("", "", "", AudioItem.Source.REMOTE);
                        } else if (event == XmlPullParser.START_TAG && entry != null && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on the
                            // element's end tag.
                            entry.title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && entry != null && "description".equals(name)) {
                            entry.description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && entry != null && "enclosure".equals(name)) {
                            // getAttributeValue gives null when the enclosure has no url, and the
                            // null check at the item's end covers that case.
                            entry.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            // Only an entry with a non-empty enclosure URL becomes a track.
                            if (entry != null && entry.uri != null && entry.uri.length() > 0) {
                                items.add(entry);
                            }
                            entry = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.e(TAG, "Unable to read the feed " + url, e);
                // A read or parse failure marks the whole builder as failed, so build returns null
                // even though entries read before the error were added.
                failed = true;
            }
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.author = author;
            playlist.link = link;
            playlist.genre = genre;
            playlist.folder = id;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The copy keeps later addTracks calls from changing a built playlist. currentIndex
            // stays -1 and no shuffle order is set.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public boolean isPending() {
            // True only before addTracks starts and before any cancel.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist with its save time as JSON at getFileStreamPath(name), and loads it back:
     * open reads the file and its time, load makes the playlist.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that other threads can follow progress through the is methods.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the opened file was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * Set by the constructor that save needs, or by a successful load.
         */
        private Playlist playlist;
        /**
         * Kept by open for load to read.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is no saved playlist leaves the loader failed. */
        public void open(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            String text = TextFiles.read(context.getFileStreamPath(fileName));
            // A missing file throws FileNotFoundException out of open. Text that is not a JSON
            // object, or that has no numeric saved key, sets FAILED instead.
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("saved");
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Every key that save writes must be present. A missing key, or an unknown enum name
         * (valueOf throws IllegalArgumentException), sets FAILED and is thrown as an IOException.
         * The shuffle order is not stored, so under SHUFFLE a new order is drawn on first use.
         */
        public Playlist load(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.title = json.getString("title");
                loaded.description = json.getString("description");
                loaded.imageUri = json.getString("imageUri");
                loaded.author = json.getString("author");
                loaded.link = json.getString("link");
                loaded.genre = json.getString("genre");
                loaded.folder = json.getString("folder");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    loaded.items.add(item);
                }
                playlist = loaded;
                state = LoadState.LOADED;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs a playlist from the constructor or from an earlier load. Writes the keys that load
         * reads, plus the save time that open reads into timestamp, and the file is overwritten
         * whole.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                JSONObject saved = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("imageUri", playlist.imageUri).put("author", playlist.author).put("link", playlist.link)
                        .put("genre", playlist.genre).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                TextFiles.write(context.getFileStreamPath(fileName), saved.toString());
                state = LoadState.SAVED;
            } catch (JSONException e) {
                // A JSONException from building the object becomes an IOException, and the state
                // is left as FAILED.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
