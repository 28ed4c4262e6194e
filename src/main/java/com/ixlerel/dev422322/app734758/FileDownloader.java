/*
 * Runs queued download requests on a background worker and reports each stage through local
 * broadcasts. onHandleIntent reads the request extras. downloadFile resolves the target file,
 * holds a Wi-Fi lock and passes a DownloadProgressListener to FileFetcher.fetch. The broadcast
 * helpers then send downloading, progress, downloaded, cancelled or error intents that carry the
 * caller's extras. Cancel intents are examined in onStartCommand on the main thread, which shares
 * the volatile cancelled, fromUri, timestamp and progressListener fields with the worker. onCreate
 * must set broadcastManager before any broadcast is sent.
 */
package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action that asks the service to cancel; onStartCommand matches it against the current
     * request's URI and timestamp.
     */
    public final static String ACTION_CANCEL = "com.ixlerel.dev422322.app734758.FileDownloader.action.CANCEL";

    public final static String BROADCAST_DOWNLOADING = "com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.ixlerel.dev422322.app734758.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.ixlerel.dev422322.app734758.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.ixlerel.dev422322.app734758.FileDownloader.broadcast.ERROR";

    public final static String EXTRA_FROM_URI = "com.ixlerel.dev422322.app734758.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.ixlerel.dev422322.app734758.extra.TO_PATH";
    /**
     * Request time used to tell whether a cancel intent is older than the running download; 0
     * means unset and turns that check off.
     */
    public final static String EXTRA_TIMESTAMP = "com.ixlerel.dev422322.app734758.extra.TIMESTAMP";
    public final static String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev422322.app734758.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.ixlerel.dev422322.app734758.extra.TOTAL_BYTES";
    public final static String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev422322.app734758.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev422322.app734758.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * When false and the target file already exists, that file is returned without fetching; when
     * the extra is absent it defaults to true.
     */
    public final static String EXTRA_OVERWRITE = "com.ixlerel.dev422322.app734758.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE";

    /**
     * Set by a matching cancel intent or by onDestroy, and checked after downloadFile returns to
     * choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written by the worker and read by
     * onStartCommand to match incoming cancel intents.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the download in progress, replaced for each fetch so a cancel can flag it
     * directly.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns FileFetcher callbacks into progress broadcasts and carries a cancel flag for one
     * download.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressListener {

        private String uri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. Until setTotalBytes is
            // called, totalBytes is 0, which also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Progress is broadcast only until cancelled; the returned flag hands the cancel state
            // back to the fetcher on every progress call.
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(uri, progressBytes, totalBytes, requestIntent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file if it was downloaded or already present without overwrite, and null
     * on a download error or null arguments. When toPath is a directory, a file name is guessed
     * from the source address.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        File file = null;

        // A missing URI or path skips all work and returns null.
        if (fromUri != null && toPath != null) {

            file = new File(toPath);
            // A directory target gets a file name guessed from the URI; a null guess aborts with
            // IllegalArgumentException, which is not caught here.
            if (file.isDirectory()) {

                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);

            }

            if (!overwrite && file.exists()) {
                // target file already exists and no re-download was requested
                return file;
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {

                if (wifiLock != null) {
                    // while downloading, we want the wi-fi to stay alive
                    wifiLock.setReferenceCounted(false);
                    // A failed acquire is only logged, and the download still runs without the
                    // lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String filePath = file.getAbsolutePath();
                // Announces the resolved absolute path before fetching, so receivers learn the
                // final file name even when toPath was a directory.
                this.broadcastDownloading(fromUri, filePath, requestIntent);

                try {

                    // Each download gets a fresh listener with its own copy of the request intent,
                    // so a cancel flag from an earlier download does not carry over.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
                    FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    return file;

                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure is reported here and the method falls through to return null,
                    // so onHandleIntent sends no downloaded broadcast.
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                }

            } finally {

                // Released only if held, so a failed acquire leaves nothing to release. This runs
                // after success, after an IOException and after any other exception alike.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            }

        }

        return null;

    }

    /**
     * Each broadcast copies the request's extras first and then writes its own, so the service's
     * values replace any same-named extras the caller sent.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stopping the service marks both the service and the live listener as cancelled, so a
        // running fetch gets true back at its next progress call.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled in onStartCommand; it is queued only so the service stops
        // after the last request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so that onStartCommand can compare incoming cancel
        // intents with this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without the extra downloads again even when the
        // file exists.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {

            File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A download cancelled mid-way reports cancelled even if a file was returned. A null
            // result without cancellation means an error was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (f != null) {
                broadcastDownloaded(fromUri, f.getAbsolutePath(), intent);
            }

        } else {
            // A missing URI or target path is reported as an error, and fromUri may be null in
            // that broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }

    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            // Cancel intents are handled here, on the main thread, because onHandleIntent runs
            // queued intents one after another and would only see this one after the current
            // download ends. The cancel intent still goes on to super and is queued like any other
            // intent, and onHandleIntent skips it.
            if ((action != null) && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean shouldCancel = true;
                // For example, a cancel stamped 100 against a download stamped 200 is ignored as
                // stale. A cancel stamped 300 still applies, and so does any cancel when either
                // stamp is 0.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    /*
                        a cancel request older than the current download does not apply to it;
                        if this.timestamp is still 0, the current request hasn't been handled yet.
                     */
                    shouldCancel = false;
                }

                // A cancel without a URI stops whatever is running. Otherwise its URI must be
                // non-empty, equal the current one and not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && shouldCancel) ) {

                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;

                    // The broadcast names the current download's URI rather than the cancel
                    // intent's, and stopSelf leads to onDestroy.
                    this.broadcastCancelled(this.fromUri, intent);
                    this.stopSelf();

                }

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }
}
