/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, destination path and options from
 * the request extras, calls downloadFile, then broadcasts DOWNLOADED, CANCELLED or ERROR.
 * downloadFile broadcasts DOWNLOADING and passes a ProgressListener to FileDownloadHelper for
 * progress reports. Cancel requests are acted on in onStartCommand, on the main thread, by setting
 * the cancelled flags that the worker thread reads; the current URI and timestamp let a cancel be
 * matched to the running download. onCreate must set broadcastManager before any broadcast is
 * sent.
 */
package com.dalravik.djmatamematameoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    /**
     * Replaced by each downloadFile call, so it always refers to the latest download; a cancel
     * sets its flag directly.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Progress callback for one download; it copies the request's extras into every PROGRESS
     * broadcast, so receivers can tell which request it belongs to.
     */
    final class ProgressListener implements FileDownloadHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        /**
         * Example: totalBytes of 104,857,600 gives 5,242,880 (5 MB), which beats the 2 MB floor;
         * 10,485,760 gives 524,288, so 2,097,152 is used; an unset total of 0 also yields 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // Chunk size should be 5% of total bytes, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), (2 * 1024 * 1024));
        }

        ProgressListener(String initFrom, Intent initIntent) {
            this.fromUri = initFrom;
            this.intent = initIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Sends no broadcast once cancelled, and returns the flag so the caller learns on each
         * report whether a cancel was requested.
         */
        @Override
        public final boolean onProgress(long totalBytesReceived) {
            if (!cancelled) {
                Intent newIntent = new Intent();
                newIntent.setAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.PROGRESS");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    newIntent.putExtras(this.intent.getExtras());
                }
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.PROGRESS_BYTES", totalBytesReceived);
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(newIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the destination file on success or when an existing file is kept; returns null when
     * from or to is null or an IOException occurs, after broadcasting ERROR in the latter case.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        if ((from != null) && (to != null)) {
            File toFile = new File(to);

            // If the to destination is a directory, derive the filename from the URL as best we can
            if (toFile.isDirectory()) {
                // Example: a URL ending in /song.mp3 with a directory target gives the file
                // song.mp3 inside that directory.
                String guessedFilename = URLUtil.guessFileName(from, null, null);
                if (guessedFilename != null) {
                    toFile = new File(toFile, guessedFilename);
                } else {
                    // This exception is not caught here, so it leaves both this method and
                    // onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // If the file already exists and may not be overwritten then we should do nothing
            if (!overwrite && toFile.exists()) {
                // No lock is taken and no DOWNLOADING broadcast is sent on this path; the caller
                // still reports DOWNLOADED.
                return toFile; // Success
            }

            // Take the Wi-Fi lock
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String path = toFile.getAbsolutePath();

                // Broadcast that we are downloading now
                Intent newIntent = new Intent();
                newIntent.setAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    newIntent.putExtras(intent.getExtras());
                }
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", from);
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(newIntent);

                // A copy of the request is passed, so the listener holds its own extras for the
                // PROGRESS broadcasts.
                progressListener = new ProgressListener(from, new Intent(intent));
                FileDownloadHelper.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                file = toFile;

            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(from, ex.getMessage(), intent);
            } finally {
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastError(String from, String message, Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle persistedExtras = intent.getExtras();
            if (persistedExtras != null)
                newIntent.putExtras(persistedExtras);
        }
        newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", from);
        newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastCancelled(String from, Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle persistedExtras = intent.getExtras();
            if (persistedExtras != null)
                newIntent.putExtras(persistedExtras);
        }
        newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(newIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still in progress see the cancel and stop sending
        // progress.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.dalravik.djmatamematameoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // A cancel ends only the download it reached; the requests queued behind it still run.
        cancelled = false;
        // Stored in fields rather than locals so onStartCommand can compare an incoming cancel
        // against the running download.
        fromUri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dalravik.djmatamematameoffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalravik.djmatamematameoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.OVERWRITE", true);

        if ((fromUri != null) && (toPath != null)) {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (result != null) {
                String path = result.getAbsolutePath();
                Intent newIntent = new Intent();
                newIntent.setAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    newIntent.putExtras(intent.getExtras());
                }
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(newIntent);
            }
        } else {
            // Also reached when fromUri is null, so the ERROR broadcast may carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.dalravik.djmatamematameoffline.FileDownloader.action.CANCEL")) {
                final String cancelFrom = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.dalravik.djmatamematameoffline.extra.TIMESTAMP", 0);
                boolean match = true;
                // A cancel older than the current download is ignored: current timestamp 1000 and
                // cancel timestamp 900 give no match. If either timestamp is 0, match stays true.
                if ((cancelTimestamp != 0) && (timestamp != 0)) {
                    if (cancelTimestamp < timestamp)
                        match = false;
                }
                // By operator precedence a null FROM_URI cancels whatever is running regardless of
                // timestamp; otherwise the URI must be non-empty, equal the current one and pass
                // the timestamp check.
                if ((cancelFrom == null) || ((cancelFrom.length() > 0) && cancelFrom.equals(this.fromUri)) && match) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Cancel intents are still queued to onHandleIntent here, which returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

}
