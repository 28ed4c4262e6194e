package com.ixlerel.dev422322.app734758;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface MetadataCallback {
        void onRetrieved(ShoutcastInfo info);

        /**
         * The status page gave no information: code -1 when it could not be read, -3 when it was
         * not a status page, else the HTTP status. By default, shown as no information.
         */
        default void onResponse(String html, int httpResponseCode) {
            onRetrieved(ShoutcastInfo.empty());
        }
    }

    private final MetadataCallback callback;
    private String html;
    private int responseCode;

    public ShoutcastInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            try {
                responseCode = connection.getResponseCode();
                // A non-200 status is passed on as the code, with html left null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    html = TextFiles.read(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // -1 means the page could not be read.
            responseCode = -1;
            return null;
        }
        // Tags are stripped, then the text splits into at most 7 fields, so commas in the title
        // stay in the last field: "5,1,9,100,4,128,Artist, Song" gives the description "Artist,
        // Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            responseCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onRetrieved(info);
        } else {
            // html is null unless the page was read.
            callback.onResponse(html, responseCode);
        }
    }
}
