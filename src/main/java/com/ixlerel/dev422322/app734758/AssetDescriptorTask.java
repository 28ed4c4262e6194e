/*
 * Points a metadata retriever at a track packed in the app's assets, by its file descriptor, start
 * offset and length, for the tag-reading task it extends.
 */
package com.ixlerel.dev422322.app734758;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track.
 */
public class AssetDescriptorTask extends TrackInfoTask.DescriptorTask<AssetFileDescriptor> {

    public AssetDescriptorTask(TrackInfoTask.DescriptorCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The descriptor is closed whether or not setDataSource throws, so every asset passed
            // in is used up by this call.
            asset.close();
        }
    }
}
