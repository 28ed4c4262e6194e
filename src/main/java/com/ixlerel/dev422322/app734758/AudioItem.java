package com.ixlerel.dev422322.app734758;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a {@link Playlist}: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the track types arrays name it. */
    public enum Source {
        /** A file bundled in the playlist's asset folder. */
        ASSET("asset"),
        /** A remote file, which can be downloaded to the cache. */
        REMOTE("remote"),
        /** A live stream. */
        LIVE("live"),
        /** A podcast feed: each of its entries becomes a remote track. */
        FEED("podcast");

        /**
         * Not always the constant's name: FEED is "podcast".
         */
        final String typeName;

        Source(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source that a track types entry names; an unknown name is a bundled asset. */
        static Source fromTypeName(String typeName) {
            // Matched exactly, with case; a null name also falls back to ASSET.
            for (Source source : values()) {
                if (source.typeName.equals(typeName)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Whether both are the same track; two nulls are. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSame(b));
    }

    public boolean isSame(AudioItem other) {
        // Tracks are the same when their URIs match; title and tags are ignored.
        return other != null && uri.equals(other.uri);
    }

    /** Whether the track is at a web address. */
    public boolean hasUri() {
        // Only http and https URLs count.
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the track is played from the network: a remote file or a live stream. */
    public boolean isRemote() {
        // FEED is neither remote nor an asset here.
        return source == Source.REMOTE || source == Source.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order createFromParcel reads; both must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Parcelled by name(), not typeName, so renaming a constant breaks parcels already
            // written.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
