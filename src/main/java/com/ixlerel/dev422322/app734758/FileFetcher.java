package com.ixlerel.dev422322.app734758;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S), reporting the progress as it goes.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /** How many bytes to write at a time; asked once the total is known. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Fails on an error status and on a Content-Type among the unacceptable ones, before the target
     * file is written.
     */
    public static void fetch(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code sends the request, so the Accept header must be set
            // before.
            int status = connection.getResponseCode();
            // Statuses below 400 pass, so the target is written for any 2xx or 3xx response.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // "audio/mpeg; charset=x" gives "audio/mpeg". A missing header gives "", which is then
            // looked up in the list as well.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // This is -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLength());
            // The buffer size must be at least 1, or every read returns 0 and the loop never ends.
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int filled = 0;
                // A buffer is only written once it is full, so progress moves in steps of the
                // buffer size.
                for (int n; (n = in.read(buffer, filled, buffer.length - filled)) != -1; ) {
                    filled += n;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        progress += filled;
                        filled = 0;
                        if (listener.onProgress(progress)) {
                            // Stopping here leaves a partial file at the target.
                            return;
                        }
                    }
                }
                // The last part, shorter than a buffer, is written and reported even when it is
                // empty.
                out.write(buffer, 0, filled);
                listener.onProgress(progress + filled);
            }
        } finally {
            connection.disconnect();
        }
    }
}
