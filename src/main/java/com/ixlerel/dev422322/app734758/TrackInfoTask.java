/*
 * Runs track-information lookups as AsyncTasks. DescriptorTask reads the artist, album and year
 * tags of one audio source on the background thread and hands the descriptor to its callback on
 * the main thread. A subclass only decides how the retriever gets its source. Any exception stops
 * the reading and keeps whatever tags were already set, and a tag the file lacks becomes an empty
 * string.
 */
package com.ixlerel.dev422322.app734758;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the information shown for a track, in the background.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface DescriptorCallback {
        void onRetrieved(AudioDescriptor descriptor);
    }

    /** Reads the tags of an audio file; its source is set by the subclass. */
    abstract static class DescriptorTask<Source> extends TrackInfoTask<Source, AudioDescriptor> {

        private final DescriptorCallback callback;

        DescriptorTask(DescriptorCallback callback) {
            this.callback = callback;
        }

        /**
         * Called with a fresh retriever before any tag is read; any exception it throws skips all
         * three tags.
         */
        abstract void setSource(MediaMetadataRetriever retriever, Source source) throws Exception;

        @SafeVarargs
        @Override
        protected final AudioDescriptor doInBackground(Source... sources) {
            AudioDescriptor descriptor = new AudioDescriptor();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read and further arguments are ignored; an empty array
                // throws here, and the catch below swallows it.
                setSource(retriever, sources[0]);
                descriptor.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                descriptor.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                descriptor.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (Exception e) {
                // A file that cannot be read has no tags.
            } finally {
                try {
                    // The retriever is released whether or not reading succeeded, so each task
                    // frees its own retriever.
                    retriever.release();
                } catch (Exception e) {
                    // Nothing left to free.
                }
            }
            return descriptor;
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value == null ? "" : value;
        }

        @Override
        protected void onPostExecute(AudioDescriptor descriptor) {
            callback.onRetrieved(descriptor);
        }
    }
}
