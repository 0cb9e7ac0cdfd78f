/*
 * Tests a download service that is driven by start intents. Each test builds a request, starts the
 * service, lets Host run it, and then checks two things: the local broadcasts collected in
 * received, and the files left on disk. TestServer serves the content and counts requests; setUp
 * makes a new one for each test and tearDown stops it. The cancel tests use a slow path that the
 * server holds open until release(), so a cancel can reach a download that is still running.
 * Host.actions compares broadcasts by the last dotted segment of their action.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * X prefixes every extra name, and B prefixes every broadcast action that the service sends.
     */
    private static final String X = "com.dalravik.djmatamematameoffline.extra.";
    private static final String B = "com.dalravik.djmatamematameoffline.FileDownloader.broadcast.";

    private TestServer server;
    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before any service starts, so the first DOWNLOADING broadcast
        // is not missed; the list grows as broadcasts are dispatched.
        received = Host.listen(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every request accepts audio and lists text/html as unacceptable, which the page.html case
     * relies on. The "request" extra has no prefix, and downloadsWithProgress expects it back on
     * the PROGRESS broadcast. A null target puts a null path.
     */
    private Intent request(String from, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", from);
        intent.putExtra(X + "TO_PATH", (to == null) ? null : to.getPath());
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra("request", "mine");
        return intent;
    }

    /**
     * Scans the whole list and keeps overwriting found, so it returns the latest broadcast of that
     * action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(B + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        File to = new File(app.getFilesDir(), "one.mp3");
        app.startService(request(server.url("/audio/one"), to));
        // Delivers the start intent and idles the service's worker until the service stops itself.
        Host.run();

        // This small body gives a single PROGRESS broadcast, and its byte counts both equal the
        // full content length.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Host.actions(received));
        Intent progress = last("PROGRESS");
        assertEquals("mine", progress.getStringExtra("request"));
        long size = TestServer.content("one").length;
        assertEquals(size, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // The reported path is absolute, although request passed getPath.
        assertEquals(to.getAbsolutePath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(TestServer.content("one"), Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderGetsTheFileNamedFromTheUrl() throws Exception {
        File folder = new File(app.getFilesDir(), "music");
        folder.mkdirs();
        // With a folder as target, the file is named after the last URL segment, here two.mp3.
        app.startService(request(server.url("/audio/two.mp3"), folder));
        Host.run();

        File to = new File(folder, "two.mp3");
        assertEquals(to.getAbsolutePath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(TestServer.content("two.mp3"), Files.readAllBytes(to.toPath()));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        File to = new File(app.getFilesDir(), "old.mp3");
        FileOutputStream out = new FileOutputStream(to);
        out.write("old".getBytes());
        out.close();
        Intent intent = request(server.url("/audio/old"), to);
        // With OVERWRITE false and the file already present, the expected outcome is a lone
        // DOWNLOADED, no request reaching the server and the old contents untouched.
        intent.putExtra(X + "OVERWRITE", false);
        app.startService(intent);
        Host.run();

        assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(received));
        assertEquals(0, server.requests.get());
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void failedRequestsGiveErrors() throws Exception {
        File missing = new File(app.getFilesDir(), "missing.mp3");
        File page = new File(app.getFilesDir(), "page.mp3");
        app.startService(request(server.url("/missing"), missing));
        app.startService(request(server.url("/page.html"), page));
        // A null source gives an ERROR with no DOWNLOADING before it, which is the fifth entry
        // below.
        app.startService(request(null, page));
        Host.run();

        // The one worker handles the three requests in order, so indices 1, 3 and 4 are their
        // errors.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), Host.actions(received));
        assertTrue(received.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(4).getStringExtra(X + "ERROR_MESSAGE"));
        // Neither failed download may leave a partial file.
        assertFalse(missing.exists());
        assertFalse(page.exists());
    }

    /** Starts a slow download, queues the given requests behind it and sends the cancel request once it runs. */
    private File cancelRunningDownload(String cancelFrom, long cancelTimestamp, Intent... queued) throws Exception {
        File to = new File(app.getFilesDir(), "slow.mp3");
        String from = server.url("/slow/slow.mp3");
        Intent download = request(from, to);
        // The running download has timestamp 2000; the callers cancel with 3000 (newer), with 0
        // and no URI, and with 1000 (older).
        download.putExtra(X + "TIMESTAMP", 2000L);
        app.startService(download);
        // Waits until the worker has begun, so the cancel meets a running download, not a queued
        // one.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last("DOWNLOADING") != null;
            }
        });
        for (Intent request : queued) {
            app.startService(request);
        }
        Intent cancel = new Intent("com.dalravik.djmatamematameoffline.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(X + "FROM_URI", cancelFrom);
        cancel.putExtra(X + "TIMESTAMP", cancelTimestamp);
        app.startService(cancel);
        // Hands over the cancel without waiting for the worker, which is still blocked on the slow
        // response; the cancel has to arrive before release lets the body finish.
        Host.deliver();
        server.release();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // lastIndexOf("CANCELLED") > 1 means a CANCELLED at index 2 or later, i.e. the
                // second one in DOWNLOADING, CANCELLED, CANCELLED.
                return (last("DOWNLOADED") != null) || (last("ERROR") != null) || (Host.actions(received).lastIndexOf("CANCELLED") > 1);
            }
        });
        return to;
    }

    @Test
    public void cancelStopsTheRunningDownloadOfItsUri() throws Exception {
        File next = new File(app.getFilesDir(), "next.mp3");
        // next.mp3 is queued before the cancel arrives, yet it still downloads afterwards; only
        // the running download is stopped.
        File to = cancelRunningDownload(server.url("/slow/slow.mp3"), 3000L, request(server.url("/audio/next"), next));
        // Lets the queued download run to the end.
        Host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), Host.actions(received));
        assertFalse(to.exists());
        assertArrayEquals(TestServer.content("next"), Files.readAllBytes(next.toPath()));
    }

    @Test
    public void cancelWithoutUriStopsWhateverRuns() throws Exception {
        // A null URI with timestamp 0 still cancels; nothing is queued, so no further run is
        // needed.
        File to = cancelRunningDownload(null, 0L);

        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), Host.actions(received));
        assertFalse(to.exists());
    }

    @Test
    public void anOlderCancelIsIgnored() throws Exception {
        File to = cancelRunningDownload(server.url("/slow/slow.mp3"), 1000L);

        // Timestamp 1000 is older than the download's 2000, so the download completes.
        Host.run();
        assertTrue(Host.actions(received).contains("DOWNLOADED"));
        assertFalse(Host.actions(received).contains("CANCELLED") || Host.actions(received).contains("ERROR"));
        // The file holds the whole slow body.
        assertEquals(TestServer.SLOW_SIZE, to.length());
    }
}
