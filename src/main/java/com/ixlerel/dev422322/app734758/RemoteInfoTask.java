package com.ixlerel.dev422322.app734758;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask.DescriptorTask<String> {

    public RemoteInfoTask(TrackInfoTask.DescriptorCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty header map makes the retriever fetch the URL with no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
