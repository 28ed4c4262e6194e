/*
 * Robolectric tests of the FileDownloader service. Each test sends it start intents and checks the
 * local broadcasts recorded by Broadcasts and the files written. The source files come from a
 * LocalServer on a free loopback port. JUnit builds a new instance per test, so each test gets its
 * own receiver, server and host. The server is closed after each test.
 */
package com.ixlerel.dev422322.app734758;

import static com.ixlerel.dev422322.app734758.FileDownloader.BROADCAST_CANCELLED;
import static com.ixlerel.dev422322.app734758.FileDownloader.BROADCAST_DOWNLOADED;
import static com.ixlerel.dev422322.app734758.FileDownloader.BROADCAST_DOWNLOADING;
import static com.ixlerel.dev422322.app734758.FileDownloader.BROADCAST_ERROR;
import static com.ixlerel.dev422322.app734758.FileDownloader.BROADCAST_PROGRESS;
import static com.ixlerel.dev422322.app734758.FileDownloader.EXTRA_ERROR_MESSAGE;
import static com.ixlerel.dev422322.app734758.FileDownloader.EXTRA_FROM_URI;
import static com.ixlerel.dev422322.app734758.FileDownloader.EXTRA_TIMESTAMP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Registers for all five actions so that actions() shows the full sequence of stages, not just
     * the ones asserted.
     */
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
            BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR);
    private final LocalServer server;
    /**
     * 300 KiB filled with 7, so a file of zeros or a short file fails the byte comparison.
     */
    private final byte[] audio = new byte[300 * 1024];

    public FileDownloaderTest() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // The HTML page exists only to be refused as an unacceptable type.
        server = new LocalServer()
                .serve("/track.mp3", "audio/mpeg", audio)
                .serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
    }

    @After
    public void stopServer() {
        // close() also releases the gate, so a handler still waiting on a gated path can finish
        // before the server stops.
        server.close();
    }

    /**
     * Builds a start intent with the source, the target path, the current time as timestamp and
     * text/html as the only refused type. The extra "request" carries no download data; the tests
     * expect it copied into every broadcast.
     */
    private Intent request(String uri, File target) {
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable)
                .putExtra("request", "mine");
    }

    @Test
    public void downloadsTheFileAndBroadcastsEachStage() throws Exception {
        File target = new File(app.getFilesDir(), "track.mp3");
        app.startService(request(server.url("/track.mp3"), target));
        host.runAll();

        // A 300 KiB body yields exactly one progress broadcast between the start and the finish.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), broadcasts.actions());
        for (Intent intent : broadcasts.received) {
            assertEquals("mine", intent.getStringExtra("request"));
        }
        // The total comes from the Content-Length the server sends, which is the body length.
        assertEquals(audio.length, broadcasts.last(BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFolderTargetTakesTheFileNameOfTheAddress() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        app.startService(request(server.url("/track.mp3"), folder));
        host.runAll();

        File target = new File(folder, "track.mp3");
        // When the target is a folder, the service reports the absolute path of the folder joined
        // with the address's last segment.
        assertEquals(target.getAbsolutePath(), broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void badUrlErrorStatusUnacceptableTypeAndMissingParametersBroadcastError() throws Exception {
        File target = new File(app.getFilesDir(), "x");
        // These fail in three ways: an unknown scheme, a path with no context (so the server
        // answers 404), and a page typed text/html. Each one broadcasts DOWNLOADING then ERROR, so
        // the errors sit at indices 1, 3 and 5.
        for (String uri : new String[]{"no-such-scheme://x", server.url("/missing.mp3"), server.url("/page.html")}) {
            app.startService(request(uri, target));
        }
        host.runAll();

        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_ERROR, BROADCAST_DOWNLOADING, BROADCAST_ERROR,
                BROADCAST_DOWNLOADING, BROADCAST_ERROR), broadcasts.actions());
        assertTrue(broadcasts.received.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("no-such-scheme"));
        assertTrue(broadcasts.received.get(3).getStringExtra(EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
        assertTrue(broadcasts.received.get(5).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        // No failure leaves a partial file at the target.
        assertFalse(target.exists());

        // An intent with no extras at all gets the invalid-parameters message.
        app.startService(new Intent(app, FileDownloader.class));
        host.runAll();
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void existingTargetIsNotFetchedAgainWithoutOverwrite() throws Exception {
        File target = new File(app.getFilesDir(), "kept.mp3");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(1);
        }
        // With overwrite off and a 1-byte file already present, the service reports DOWNLOADED at
        // once. It makes no request and leaves the file at its single byte.
        app.startService(request(server.url("/track.mp3"), target).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        host.runAll();

        assertEquals(0, server.hits.get());
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), broadcasts.actions());
        assertEquals(1, target.length());
    }

    @Test
    public void cancelStopsTheDownloadOfTheSameUriUnlessItIsOlder() throws Exception {
        byte[] large = new byte[5 * 1024 * 1024];
        // The server sends the first 3 MiB, then blocks until open(). This keeps the download
        // running while the cancels arrive.
        server.serve("/large.mp3", "audio/mpeg", large, 3 * 1024 * 1024);
        String uri = server.url("/large.mp3");
        Intent download = request(uri, new File(app.getFilesDir(), "large.mp3"));
        long started = download.getLongExtra(EXTRA_TIMESTAMP, 0);
        app.startService(download);
        host.deliver();
        // Waits up to about 10 seconds for the first progress broadcast, so the download has
        // really begun.
        assertNotNull(broadcasts.await(BROADCAST_PROGRESS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // None of these three may cancel: the same URI with an older timestamp, an empty URI with
        // a newer one, and another URI with no timestamp.
        app.startService(new Intent(cancel).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, started - 1));
        app.startService(new Intent(cancel).putExtra(EXTRA_FROM_URI, "").putExtra(EXTRA_TIMESTAMP, started + 1));
        app.startService(new Intent(cancel).putExtra(EXTRA_FROM_URI, server.url("/other.mp3")));
        host.deliver();
        assertNull(broadcasts.last(BROADCAST_CANCELLED));

        // The same URI with a timestamp newer than the start does cancel.
        app.startService(new Intent(cancel).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, started + 1));
        host.deliver();
        assertEquals(uri, broadcasts.last(BROADCAST_CANCELLED).getStringExtra(EXTRA_FROM_URI));
        // Releases the blocked server so its handler can finish and the remaining work can run to
        // the end.
        server.open();
        host.runAll();
        assertNull(broadcasts.last(BROADCAST_DOWNLOADED));
        // Integer division places the last progress between 2 and 4 MiB. Stopping after the gated
        // 3 MiB gives 3145728 / 2097152 = 1, while the full 5 MiB would give 2.
        assertEquals(1, broadcasts.last(BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) / (2 * 1024 * 1024));
    }
}
