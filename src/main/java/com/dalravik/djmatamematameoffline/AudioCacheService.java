/*
 * Keeps one AudioCacheMap as the current audio cache. It fills that map through FileDownloader and
 * saves or restores caches through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater,
 * coordinated by local broadcasts that four inner receivers handle. Clients bind or send start
 * intents that onStartCommand routes to save, load, download or delete, and they hear results as
 * AudioCache broadcasts. Receivers and methods share currentFilename, pendingDownloads,
 * activeDownloads and the saving and loading names, while the static caches map passes maps to and
 * from the saver and loader by filename. Each download raises the counter and starts the
 * foreground notification; when the counter returns to zero, changes are saved and the foreground
 * stops.
 */
package com.dalravik.djmatamematameoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that manages the {@link AudioCacheMap}, and receives file download and operation
 * status notifications by listening to broadcasts from the {@link FileDownloader}, {@link AudioCacheSaver},
 * {@link AudioCacheLoader}, and {@link AudioCacheUpdater} services.
 *
 * Clients communicate with the service via a Binder and receive AudioCache broadcasts.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Broadcast receiver that receives file download and operation status notifications
     * sent by the {@link FileDownloader} service, e.g. when a file download is in progress,
     * completed, canceled, or failed due to an error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each FileDownloader action has its own block. A block acts only for a non-empty FROM_URI
         * whose broadcast names the current cache file, or whose key the current map still
         * contains, so downloads of items removed in the meantime leave the map alone. DOWNLOADED
         * additionally forwards results for other cache files to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the broadcast concerns the current cache
            String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.AUDIO_CACHE_FILENAME");
            // A missing extra gives false. enqueueDownload stamps the currentFilename of that
            // moment, so a download started under "a.cache" after which "b.cache" was selected
            // arrives with false here and is then handled only if the map still contains the key.
            // With no file selected, both sides are "" and match.
            boolean isCurrentCache = ((filename != null) && (filename.equals(currentFilename)));

            if ("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update the cache item's status and notify clients (only if the cache still
                // contains the key)
                String uri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                    (isCurrentCache || cache.contains(uri))) {

                    String path = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);

                    // Adding again is harmless because the set ignores duplicates, and it also
                    // covers a download this instance did not enqueue. Such a key later passes
                    // isPending, and the decrement for a download that was never counted is caught
                    // by the clamp: 0 goes to -1 and is reset to 0.
                    addPendingDownload(uri);

                    broadcastDownloading(uri, path);
                }
            }

            if ("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the cache item, broadcast the result, and autoplay if requested.
                boolean decreaseActiveDownloadCount = false;
                String uri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH");

                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // The autoplay intent is sent only when the flag is set and the extra is
                        // present. A cancelled PendingIntent is ignored so that the bookkeeping
                        // below still runs.
                        if (intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY", false)) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY_INTENT");

                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore the exception
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because isPending reads
                        // that set. Moving it below the removal would turn a tracked download of a
                        // non-current cache into an untracked one, skip the decrement and leave
                        // the notification up.
                        decreaseActiveDownloadCount = (isCurrentCache || isPending(uri));

                        // The set is released once it is empty; isPending and addPendingDownload
                        // both accept null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        // Example: two enqueued downloads raise the counter to 2. The first
                        // DOWNLOADED lowers it to 1 and nothing else happens. The second lowers it
                        // to 0, which saves the current cache if it changed and leaves the
                        // foreground with its notification removed.
                        if (decreaseActiveDownloadCount) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the block above ran, so a result for another cache
                    // file whose key also exists in the current map updates both. The updater's
                    // intent starts from the downloader's extras, so AUTOPLAY and AUTOPLAY_INTENT
                    // travel with it. The puts below then set the filename, key and path it needs.
                    if (!isCurrentCache) {
                        // Let AudioCacheUpdater update the non-current cache with the downloaded file
                        String path = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent("com.dalravik.djmatamematameoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.dalravik.djmatamematameoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.dalravik.djmatamematameoffline.extra.KEY", uri);
                            serviceIntent.putExtra("com.dalravik.djmatamematameoffline.extra.PATH", path);
                            // ContextCompat uses startForegroundService from Android O on and
                            // plain startService before it.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Progress for keys outside the current map is dropped, so the notification follows
            // only downloads that the current cache still tracks.
            if ("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the notification's progress bar and file name text.
                String uri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.dalravik.djmatamematameoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalravik.djmatamematameoffline.extra.TOTAL_BYTES", 0);
                        String destinationPath = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH");

                        String fileName = "";

                        if (destinationPath != null) {
                            // Example: "/files/audio/song.tmp" gives "song.tmp". A path containing
                            // only backslashes falls back to the backslash search. A path without
                            // any separator is used whole, and a missing TO_PATH leaves the text
                            // empty.
                            int pos = destinationPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = destinationPath.lastIndexOf('\\');
                            }
                            fileName = (pos >= 0) ? destinationPath.substring(pos + 1) : destinationPath;
                        }

                        // The shared builder keeps the title, icon and flags set in
                        // getNotificationBuilder, so only the text and the bar change. The casts
                        // keep the low 32 bits, so byte counts display correctly only while they
                        // fit in an int. A missing TOTAL_BYTES gives a maximum of 0, for which
                        // Android shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the same id that startForeground used replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // No AudioCache broadcast is sent from this block; only the item status and the
            // pending bookkeeping change.
            if ("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update the cache item's status (only if the cache still contains the key).
                String uri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);

                        // The decrement is limited to downloads this service counts, so a
                        // cancellation for another cache file whose key is not pending leaves
                        // activeDownloads alone.
                        if (isCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update the cache item's status and notify clients (only if the cache still
                // contains the key).
                String uri = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.ERROR_MESSAGE");
                        // A non-empty message reaches clients in ERROR_MESSAGE, with the key in
                        // FILE, as broadcastErrorMessage sends it.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalravik.djmatamematameoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dalravik.djmatamematameoffline.extra.FILE", uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // broadcastError sends an empty FILE, so clients cannot tell which key
                            // failed when the downloader gave no message.
                            broadcastError();
                        }

                        // This is the same release as for cancellations, so a failed download also
                        // ends the foreground state when it was the last tracked one.
                        if (isCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives notifications sent by the {@link AudioCacheSaver} service,
     * when the current cache has been serialized successfully (SAVED), the operation has been
     * cancelled (CANCELLED), or the operation failed due to an error (ERROR).
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * All three outcomes end a save the same way. The filename must match savingFilename,
         * which is then cleared, and a queued load, if there is one, starts. Broadcasts for any
         * other filename are ignored, such as those of an earlier save whose name startSaver has
         * since replaced.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Only react to the cache file that is currently being saved
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Clearing the name lets startSaver accept another save of the same file,
                    // which it refuses while the name is still set.
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved and the next saveCurrentCache starts another save.
            if ("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // An error is reported with neither a key nor a message. Like a cancel, it
                    // keeps the changes counted as unsaved.
                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives notifications sent by the {@link AudioCacheLoader} service,
     * when the current cache has been deserialized successfully (LOADED), the operation has been
     * cancelled (CANCELLED), or the operation failed due to an error (ERROR).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * MERGE_AND_DELETE separates the two callers. mergeAndDeleteCache sets it to fold another
         * cache file into the current one, while loadCache leaves it unset to fill the current
         * cache. The merge outcomes LOADED, FILE_NOT_FOUND and ERROR do not consult
         * loadingFilename, which mergeAndDeleteCache does not set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the non-current cache and delete its file
                        boolean loaded = false;

                        if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static caches by filename. If
                            // there is no entry, nothing changes and clients get no LOADED
                            // broadcast.
                            AudioCacheMap map = getCache(filename);

                            if (map != null) {
                                // The listeners are attached before the map becomes current, so
                                // its deletions and status changes reach this service's clients.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                // Merge the current cache into the loaded one
                                if (map != cache && cache != null) {
                                    // merge is called on the loaded map with the previous current
                                    // map as argument, so the combined items live in the loaded
                                    // map object. The identity check avoids merging a map with
                                    // itself.
                                    map.merge(cache);
                                }

                                // From here the same map object is registered under
                                // currentFilename and, until the removal below, under the merged
                                // filename too.
                                cache = map;
                                putCache(currentFilename, cache);

                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // The merged file is handed to FileDeleter and its result is
                                // ignored. The not-found flag below is written even if deletion
                                // fails, so mergeAndDeleteCache will not offer this file again.
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {

                                        @Override
                                        public final void onResult(boolean result) {
                                            // The result is ignored
                                        }

                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                loaded = true;
                            }
                        }

                        // Moving lastChangeTime makes hasUnsavedChanges true, so the merged items
                        // are written with the current cache at the next saveCurrentCache, for
                        // example when the last download ends or in onDestroy.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Load a new cache as the current one
                        if (filename.equals(currentFilename)) {
                            // Trace: selectCache("b") ran switchCache("b", false), which put an
                            // empty placeholder under "b" and started the loader. Here
                            // getCache("b") finds an entry, so switchCache takes its second
                            // branch. If the entry is a different map than the placeholder, the
                            // placeholder's items, including any added while loading, are merged
                            // into it and it becomes current. If the entry is still the
                            // placeholder, the merge is skipped.
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In normal mode a missing file is reported as a generic error, and the empty
            // placeholder made by switchCache stays the current cache.
            if ("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if (intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE", false)) {
                    // Mark the non-current cache's file as not found to avoid repeated load attempts
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // A failed merge is dropped without setting the flag, so a later mergeAndDeleteCache
            // call for the same file tries again. A failed normal load is reported to clients.
            if ("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                if (!intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives notifications sent by the {@link AudioCacheUpdater} service,
     * when a non-current cache has been serialized successfully (SAVED),
     * the operation has been cancelled (CANCELLED), or the operation failed due to an error (ERROR).
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * These broadcasts answer the SET_DOWNLOADED hand-off that FileDownloaderReceiver makes
         * for downloads belonging to another cache file. A key that is still pending here, which
         * happens when the current map did not contain it, has held activeDownloads until now. The
         * foreground state therefore lasts until the updater finishes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.PATH");

                    // FileDownloaderReceiver put the downloader's extras, AUTOPLAY_INTENT
                    // included, into the updater's start intent; this block reads them from the
                    // updater's broadcast.
                    if (intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY", false)) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY_INTENT");

                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore the exception
                            }
                        }
                    }

                    // Both paths tell clients about the download, but only a pending key also
                    // releases its slot in pendingDownloads and activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancel and error release the pending slot without any client broadcast from this
            // receiver.
            if ("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument of each AudioCacheMap created in this class.
     */
    static final int getDefaultCacheSize() { return 1024; }

    /**
     * Filename of the current cache being saved.
     */
    private String savingFilename;

    /**
     * Filename of the cache being loaded.
     */
    private String loadingFilename;

    /**
     * Filename of cache to load after the current cache has been saved successfully.
     */
    private String queuedFilename = "";

    /**
     * Empty until a cache is selected, and selectCache treats the empty value as the cue to merge
     * instead of save. It is stamped into download and cancel intents as AUDIO_CACHE_FILENAME so
     * the receivers can tell current-cache broadcasts from others.
     */
    private String currentFilename = "";

    /**
     * Stores in-memory caches with filenames as keys.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Broadcast receiver for the {@link FileDownloader} service's notifications.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver for the {@link AudioCacheLoader} service's notifications.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver for the {@link AudioCacheSaver} service's notifications.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver for the {@link AudioCacheUpdater} service's notifications.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the latest status change relayed by statusListener or of a completed load or merge;
     * together with lastSaveTime it decides hasUnsavedChanges. Both start at 0, so a fresh service
     * has nothing to save.
     */
    private long lastChangeTime;
    /**
     * Time of the latest SAVED broadcast matching savingFilename; cancelled or failed saves leave
     * it unchanged.
     */
    private long lastSaveTime;
    private StatusListener externalListener;

    /**
     * Contains the keys of items that are currently being downloaded by the {@link FileDownloader} service.
     */
    private Set<String> pendingDownloads;

    /**
     * Downloads started by enqueueDownload that have not yet ended; the service stays in the
     * foreground while this is above zero. Every decrement clamps at zero, so an end reported for
     * a download this instance did not count cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used by every broadcast helper, so those helpers, and the receivers and
     * listeners calling them, depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Built on first use and then reused, so the foreground notification and the progress updates
     * share one builder and its settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map that this service creates or makes current, so file deletions performed by
     * the map reach clients as DELETED, or as an ERROR whose message names the target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                // getString formats the resource with the target path.
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }

    };

    /**
     * Initialized when the service object is constructed, before onCreate, so this map has no
     * statusListener until onCreate attaches one.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Each status change reported by the current map counts as an unsaved change and is relayed as
     * STATUS_CHANGE. status.name() is the enum constant's name, which a client can turn back into
     * a status with CacheItemStatus.valueOf.
     */
    private StatusListener statusListener = new StatusListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // Notify this service's clients
            Intent intent = new Intent();
            intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalravik.djmatamematameoffline.extra.STATUS", status.name());
            intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Notify external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * {@inheritDoc}
     */
    public final void setItemSize(String key, int size) {
        // These setters forward to the current map and do nothing after onDestroy has set it to
        // null.
        if (cache != null)
            cache.setSize(key, size);
    }

    /**
     * {@inheritDoc}
     */
    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setSizeAndStatus(key, size, status);
    }

    /**
     * {@inheritDoc}
     */
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * {@inheritDoc}
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    private void startForegroundNotification(Notification notification) {
        // The counter rises once for every download sent to the FileDownloader. The receivers
        // decrease it through their clamp-at-zero blocks.
        ++activeDownloads;

        // Calling startForeground again with the same id while already in the foreground updates
        // the notification, so each new download resets the text to the empty string it was built
        // with.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored, and a null map removes the entry: putCache("a", null) drops
     * "a". The concurrent map is created on the first put and is static, so its entries outlive
     * any one service instance.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first put, or when the filename has no
     * entry.
     */
    public static AudioCacheMap getCache(String key) {
        return ((key != null) && (key.length() > 0) && (caches != null)) ? caches.get(key) : null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should no longer be
     * offered for merging; mergeAndDeleteCache reads the same "notfound_" key. apply updates
     * memory at once and writes to disk in the background, and this class only ever sets the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses a second save of the name already held in savingFilename. A save of a different name
     * replaces savingFilename, so the saver broadcasts for the earlier name no longer match and
     * AudioCacheSaverReceiver ignores them.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && (!filename.equals(savingFilename))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Put the cache that should be saved into the global cache map
                putCache(filename, cache);

                intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);

                savingFilename = filename;
                // ContextCompat starts it as a foreground service from Android O on.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * deleteEmptyCache only decides whether the previous current map is merged into a map found in
     * the static caches. Without an entry, a placeholder is created and a load is started,
     * whatever the flag says.
     */
    private void switchCache(String filename, boolean deleteEmptyCache) {
        AudioCacheMap tempCache = getCache(filename);

        if (tempCache == null) {
            // Create and select the empty cache
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);

            // Load the cache from its file
            loadCache(filename);
        } else {
            tempCache.deleteListener = mapListener;
            tempCache.statusListener = statusListener;

            // Merge the previous current cache's items into the cache that has just finished loading
            if (deleteEmptyCache && (cache != null) && (tempCache != cache)) {
                tempCache.merge(cache);
            }

            cache = tempCache;
        }

        // LOADED is matched against currentFilename, so it must hold the new name by the time the
        // loader reports.
        currentFilename = filename;
    }

    /**
     * Saves only when something changed since the last successful save. startSaver ignores an
     * empty currentFilename, so nothing is written while no cache file is selected.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Notifies clients that the download of the item has started.
     */
    private void broadcastDownloading(String key, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.DOWNLOADING");
        // CATEGORY_DEFAULT is added to each client broadcast, so a client's filter must list that
        // category to match, since every category of an intent has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", key);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients that the item has been downloaded.
     */
    final void broadcastDownloaded(String key, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", key);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the key and TO_PATH the deleted file's path; this is called from
     * deleteCache and from mapListener.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", from);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients that the current cache has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients that the save or load operation has been cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients that an operation has failed.
     */
    final void broadcastError() {
        // FILE is empty here, unlike in broadcastErrorMessage, so receivers cannot tie the error
        // to an item.
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item in FILE and adds a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients that the requested item is already in the cache.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djmatamematameoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", uri);
        intent.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The "audio_cache" id matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps the frequent progress updates silent after the first one, and
     * setOngoing stops the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores a key that is already present, so repeated DOWNLOADING broadcasts do not
     * grow the set.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * A repeat request for the file held in loadingFilename is dropped until the loader reports
     * back and the name is cleared. The load is started with startService, not as a foreground
     * service.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Enqueues the downloading of a file to the {@link FileDownloader} service.
     * Returns true if the file is already being downloaded, already cached, or has been
     * queued, false otherwise. If a non-null autoplayIntent is passed, it is handed to
     * FileDownloader together with the autoplay flag.
     */
    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in pendingDownloads counts as success without starting a second download.
        if (isPending(from)) {
            // The item is already being downloaded
            return true;
        }

        if ((cache != null) && (from != null) && (from.length() > 0)) {
            // Unless overwriting is requested, check if the item is already in the cache and,
            // if it is, inform the clients and do nothing else.
            if (!overwrite && cache.isCached(from)) {
                // A cached key whose file has gone missing falls through and is downloaded again;
                // a present file only resets the status to READY.
                String to = cache.getPath(from);

                if (new File(to).exists()) {
                    cache.setStatus(from, CacheItem.CacheItemStatus.READY);

                    broadcastAlreadyInCache(from, to);

                    // Indicate that there was no error (despite nothing being downloaded)
                    return true;
                }
            }

            // When offline, or with a null or empty key, the method returns false without changing
            // anything.
            if (NetworkUtils.isOnline()) {
                cache.setStatus(from, CacheItem.CacheItemStatus.QUEUED);

                new File(cache.getDirectory()).mkdirs();

                // The item's path is switched to the temporary path before the download, so the
                // downloader writes there and getPath reports that path from now on.
                String to = cache.getTempPath(from);
                cache.setPath(from, to);

                Intent intentDownload = new Intent(this, FileDownloader.class);

                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", from);
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.TO_PATH", cache.getPath(from));
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.ACCEPT_HEADER", "audio/*");
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY", autoplay);
                // The current filename of this moment is read back from the downloader's
                // broadcasts, which is how FileDownloaderReceiver computes isCurrentCache.
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The caller's overwrite flag only skips the cached check above; the downloader
                // receives false here in every case.
                intentDownload.putExtra("com.dalravik.djmatamematameoffline.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable.add("text/html");
                intentDownload.putStringArrayListExtra("com.dalravik.djmatamematameoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The counter rises and the foreground starts before the downloader is started, so
                // the counter already includes this download when its first broadcast is handled.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intentDownload);

                // Marking the key makes a repeated request return at the isPending check and lets
                // the receivers treat the end of this download as tracked.
                addPendingDownload(from);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean download(String uri) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(uri, false, false, null);
    }

    public final boolean deleteCache(final String key) {
        boolean result = false;

        // This returns false for an empty key, or when the item is not cached. It returns true for
        // any cached key, even one with an empty path. The deletion itself finishes later in the
        // callback.
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Check if the item is cached and perform the actual deletion using a FileDeleter
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);

                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        // The item is reset and DELETED is broadcast only once FileDeleter reports
                        // success. A failure becomes an ERROR whose message names the path, and
                        // the item keeps its state.
                        new FileDeleter(new FileDeleter.DeleteResultListener() {

                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }

                        }).execute(path);
                    } else {
                        // The file no longer exists, so only the cache item is reset
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader, and the
     * status and counter change only when its CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheItemStatus status = cache.getStatus(key);

            if (status == CacheItem.CacheItemStatus.QUEUED ||
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dalravik.djmatamematameoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI", key);
                intent.putExtra("com.dalravik.djmatamematameoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalravik.djmatamematameoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final CacheItem getCacheItem(String key) { return (cache != null) ? cache.getItem(key) : CacheItem.empty(); }

    /**
     * {@inheritDoc}
     */
    public final boolean containsItem(String key) { return (cache != null) && cache.contains(key); }

    /**
     * {@inheritDoc}
     */
    public final boolean isCached(String key) { return (cache != null) && cache.isCached(key); }

    /**
     * {@inheritDoc}
     */
    public final String getCachedPath(String key) { return (cache != null) ? cache.getPath(key) : ""; }

    /**
     * {@inheritDoc}
     */
    public final String getCacheKey(String path) { return (cache != null) ? cache.getKey(path) : ""; }

    /**
     * {@inheritDoc}
     */
    public final String getCacheDirectory() { return (cache != null) ? cache.getDirectory() : ""; }

    /**
     * Lets the {@link AudioCacheLoader} load the cache stored in the given file to merge it into
     * the current one and delete the file, unless the file has been marked as not found or
     * is the current cache's file.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFoundFlag = false;

            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sp != null) {
                    // The flag is written by markNotFound after a merge or after a missing-file
                    // report in merge mode.
                    fileNotFoundFlag = sp.getBoolean("notfound_" + filename, false);
                }
            }

            // The current file is not merged into itself. The load runs in MERGE_AND_DELETE mode,
            // which the first branch of AudioCacheLoaderReceiver handles.
            if (!fileNotFoundFlag && (!filename.equals(currentFilename))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
                intent.putExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the current cache and selects the cache stored under the given filename as the
     * current one. If there is no current filename yet, the current cache's items are merged
     * into the selected cache.
     */
    public final void selectCache(String filename) {
        // An empty filename does nothing, and selecting the current file again returns early.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // With no file selected yet, the current map has nowhere to be saved, so it is
                // carried into the selected cache instead.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }

                // The outgoing map is registered under its name and saved, then left in the static
                // caches, so selecting its file again later takes it from there without reloading.
                // Example: with "a" current, selectCache("b") saves "a" and loads "b".
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }

            // This is also reached when cache is null after onDestroy: no save happens and the new
            // file is selected without merging.
            switchCache(filename, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; IMPORTANCE_LOW shows the download
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or shared empty cache with a new one
        if ((cache == null) || (cache == AudioCacheMap.emptyCache))
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

        // The status listener is attached here rather than in the field initializer, so the map
        // created at construction starts reporting only now.
        cache.statusListener = statusListener;

        // Create and register the downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT, so the senders' broadcasts must carry that
            // category to be delivered.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create and register the saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering resets the saving state, so the service starts with no save in
                // progress; the loader registration below does the same for loading.
                savingFilename = "";
            }
        }

        // Create and register the loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Create and register the updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Unregister and dispose the receivers
        if (downloaderReceiver != null) {
            // The receivers are removed first, so broadcasts arriving during teardown, including
            // the saver's answer to the save below, are no longer handled by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache (if there are unsaved changes)
        saveCurrentCache();

        // The save has already been started at this point. The map stays reachable for the saver
        // through the static caches, where startSaver put it, even after the listeners are cleared
        // and the field is nulled.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With cache null, the public query methods return their fallbacks and the setters do
        // nothing.
        cache = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string. START only keeps the service started, and unknown
        // actions are ignored. START_NOT_STICKY means Android does not recreate the service after
        // killing it unless new start intents arrive.
        String action = intent.getAction();

        if (!action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.START")) {
            if (action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                // Example: SAVE_CACHE without FILENAME while "b" is current saves "b". With no
                // current file either, saveCache gets the null or empty name and startSaver
                // ignores it.
                if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }

                // ONLY_IF_CHANGED skips the save when nothing has changed since the last
                // successful one; without it, the save is requested regardless.
                if (!intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");

                    if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                        filename = currentFilename;
                    }

                    // The same fallback applies as for saving; loadCache ignores a null or empty
                    // name.
                    loadCache(filename);
                } else {
                    if (action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.SET_ITEM")) {
                        // No action is taken for SET_ITEM
                    } else {
                        // The boolean results of enqueueDownload and deleteCache are not passed
                        // back, so intent-based clients learn outcomes only from the broadcasts.
                        if (action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.DOWNLOAD")) {
                            // Start downloading of a file to the cache
                            enqueueDownload(intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI"),
                                    intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.OVERWRITE", false),
                                    intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY", false),
                                    intent.getParcelableExtra("com.dalravik.djmatamematameoffline.extra.AUTOPLAY_INTENT"));
                        } else {
                            if (action.equals("com.dalravik.djmatamematameoffline.AudioCache.action.DELETE")) {
                                deleteCache(intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current cache under the given filename (in a separate service).
     */
    private void saveCache(String filename) {
        // Whatever name is given, the current map is what gets registered and saved under that
        // name.
        startSaver(filename, cache);
    }

}
