/*
 * Exercises AudioCacheService under Robolectric: each test drives it by startService intents or by
 * direct calls on the bound instance, then asserts on its broadcasts, cache state, saved cache
 * files and notifications. setUp clears the static caches field and records the service's
 * broadcasts into received. It then starts the service and obtains it through its ServiceBinder.
 * Downloads come from a TestServer, and tests call server.release() after acting on a running
 * /slow download. State is read only after Host.run() or a Host.await condition.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every intent extra name; X + "FROM_URI" names the extra that holds the URL.
     */
    private static final String X = "com.dalravik.djmatamematameoffline.extra.";
    /**
     * Prefix shared by the service's actions and broadcasts, so A + "action.DOWNLOAD" and A +
     * "broadcast.SAVED" are the full intent action strings.
     */
    private static final String A = "com.dalravik.djmatamematameoffline.AudioCache.";

    private TestServer server;
    private Application app;
    private AudioCacheService cache;
    private List<Intent> received;
    private NotificationManager notifications;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Resets AudioCacheService's static caches field by reflection; without this, a cache
        // selected or filled by an earlier test would carry into this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Listens for every broadcast the assertions read; last() and count() scan this list, with
        // last() taking the final match.
        received = Host.listen(A + "broadcast.DOWNLOADING", A + "broadcast.DOWNLOADED", A + "broadcast.DELETED",
                A + "broadcast.SAVED", A + "broadcast.LOADED", A + "broadcast.ERROR", A + "broadcast.ALREADY_IN_CACHE",
                A + "broadcast.STATUS_CHANGE");
        // The service is started with the START action before the binder is fetched from the
        // running instance.
        app.startService(new Intent(A + "action.START", null, app, AudioCacheService.class));
        Host.run();
        // Direct calls through cache go to the instance obtained here; the unchecked cast is why
        // setUp suppresses that warning.
        cache = ((ServiceBinder<AudioCacheService>) Host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends one action with a single string extra: for example, startAction("DELETE", "FROM_URI",
     * url) builds action A + "action.DELETE" with the extra X + "FROM_URI".
     */
    private void startAction(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(A + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + extra, value);
        app.startService(intent);
        Host.run();
    }

    /**
     * Tallies the names from Host.actions(received) that equal action exactly; unlike last(), no
     * prefix is added here.
     */
    private int count(String action) {
        int count = 0;
        for (String each : Host.actions(received)) {
            count += each.equals(action) ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the latest received broadcast whose action is A + "broadcast." + action, or null;
     * found keeps being overwritten, so a later match wins.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            found = intent.getAction().equals(A + "broadcast." + action) ? intent : found;
        }
        return found;
    }

    /**
     * Succeeds as soon as any such broadcast is in received, so it does not wait for a new one
     * when an older one is already there.
     */
    private void awaitBroadcast(final String action) throws Exception {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last(action) != null;
            }
        });
    }

    /**
     * Makes the named file the current cache, then calls Host.run() before the caller asserts
     * anything.
     */
    private void selectLoaded(String filename) throws Exception {
        cache.selectCache(filename);
        Host.run();
    }

    /**
     * Writes a cache file with one downloaded entry whose path is "/music/" + key, without going
     * through the service, so the select and merge tests have a file to read.
     */
    private static void saveCacheFile(Context context, String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "/music/" + key);
        map.setDownloaded(key, true);
        map.write(context, filename);
    }

    /**
     * Downloads one file into the selected cache with autoplay and checks the whole chain: the
     * status broadcasts, one progress notification, the cached path, the sent autoplay
     * PendingIntent, the saved cache file and no notification left.
     */
    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        selectLoaded("test.cache");
        final List<Notification> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.dalravik.djmatamematameoffline.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast snapshots the download notification as it is at that moment, so
        // its progress value can be read later.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        String uri = server.url("/audio/one.mp3");
        Intent download = new Intent(A + "action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(X + "FROM_URI", uri);
        download.putExtra(X + "AUTOPLAY", true);
        // An immutable PendingIntent for action "autoplay"; the test later expects it to be the
        // first broadcast sent through the application.
        download.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        Host.run();


        // Collects the STATUS extra of every STATUS_CHANGE in order; exactly QUEUED, DOWNLOADING,
        // DOWNLOADED is expected, with no repeats.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertEquals(1, progress.size());
        // The single progress notification must report the whole file length of one.mp3 as its
        // progress.
        assertEquals(TestServer.content("one.mp3").length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(path, cache.getCachedPath(uri));
        assertTrue(cache.isCached(uri));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("test.cache", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "test.cache").isCached(uri));
        // The download notification must be gone by the time everything has run.
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * A repeat download of a cached URL returns true but sends no second request. While offline,
     * download returns false and does not even add the item. A later intent-driven download still
     * leaves no notification.
     */
    @Test
    public void aCachedOrOfflineRequestDownloadsNothingAndLeavesNoNotification() throws Exception {
        selectLoaded("test.cache");
        String one = server.url("/audio/one.mp3");
        assertTrue(cache.download(one));
        Host.run();
        assertTrue(cache.download(one));
        Host.run();
        // A single server request shows the second call was answered from the cache, which
        // ALREADY_IN_CACHE reports with the URL.
        assertEquals(1, server.requests.get());
        assertEquals(one, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device offline; the earlier network info is restored
        // afterwards so the last download can run.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/audio/two.mp3")));
        assertFalse(cache.containsItem(server.url("/audio/two.mp3")));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        startAction("DOWNLOAD", "FROM_URI", server.url("/audio/three.mp3"));
        assertEquals(0, shadowOf(notifications).size());
        // Exactly two SAVED broadcasts are expected over the whole test.
        assertEquals(2, count("SAVED"));
    }

    /**
     * Cancels a download while it runs, then deletes a finished one; in both cases no file may
     * remain at the cached path.
     */
    @Test
    public void cancelsARunningDownloadAndDeletesACachedFile() throws Exception {
        final String slow = server.url("/slow/slow.mp3");
        cache.download(slow);
        awaitBroadcast("DOWNLOADING");
        // The cancel comes after DOWNLOADING arrived and before the server is released, so it hits
        // a transfer still in progress.
        cache.cancelDownload(slow);
        Host.deliver();
        server.release();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(slow).status == CacheItem.CacheItemStatus.CANCELLED;
            }
        });
        Host.run();
        // The cached path stays known after cancelling, yet nothing may exist there.
        assertFalse(new File(cache.getCachedPath(slow)).exists());

        final String one = server.url("/audio/one.mp3");
        startAction("DOWNLOAD", "FROM_URI", one);
        String path = cache.getCachedPath(one);
        startAction("DELETE", "FROM_URI", one);
        // Deletion is confirmed by waiting for DELETED; only then are the file and the cache entry
        // checked.
        awaitBroadcast("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(one));
    }

    /**
     * Swaps the cached file for a non-empty directory at the same path, so File.delete fails
     * there. deleteCache still returns true, and the failure comes back as an ERROR broadcast
     * carrying unable_to_delete_file for that path.
     */
    @Test
    public void aFileThatCannotBeDeletedGivesTheErrorText() throws Exception {
        String one = server.url("/audio/one.mp3");
        startAction("DOWNLOAD", "FROM_URI", one);
        File path = new File(cache.getCachedPath(one));
        path.delete();
        new File(path, "inside").mkdirs();

        assertTrue(cache.deleteCache(one));
        awaitBroadcast("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    /**
     * Walks through the life of cache files: it saves and loads a.cache, then switches to b.cache
     * written outside the service. Finally it merges old.cache into the current cache and waits
     * for old.cache to disappear.
     */
    @Test
    public void savesLoadsSelectsAndMergesCacheFiles() throws Exception {
        selectLoaded("a.cache");
        cache.setItemStatus("a-track", CacheItem.CacheItemStatus.QUEUED);
        startAction("SAVE_CACHE", "FILENAME", "a.cache");
        assertTrue(AudioCacheMap.read(app, "a.cache").contains("a-track"));
        startAction("LOAD_CACHE", "FILENAME", "a.cache");
        assertEquals("a.cache", last("LOADED").getStringExtra(X + "FILENAME"));

        saveCacheFile(app, "b.cache", "b-track");
        // a-later is added after a.cache was saved; switching to b.cache must still write it into
        // a.cache, as the later read shows, and must drop a-track from the current cache.
        cache.setItemStatus("a-later", CacheItem.CacheItemStatus.QUEUED);
        selectLoaded("b.cache");
        assertTrue(cache.isCached("b-track"));
        assertFalse(cache.containsItem("a-track"));
        assertTrue(AudioCacheMap.read(app, "a.cache").contains("a-later"));

        saveCacheFile(app, "old.cache", "old-track");
        // Merging must add old-track without losing b-track; the removal of old.cache is polled
        // with Host.await rather than asserted at once.
        cache.mergeAndDeleteCache("old.cache");
        Host.run();
        assertTrue(cache.isCached("old-track"));
        assertTrue(cache.isCached("b-track"));
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getFileStreamPath("old.cache").exists();
            }
        });
    }

    /**
     * Switches the current cache to b.cache while a download for a.cache runs; when it finishes,
     * the entry and the full-size file must be recorded in a.cache and absent from the current
     * cache.
     */
    @Test
    public void aDownloadForACacheThatIsNoLongerCurrentIsMarkedInItsFile() throws Exception {
        selectLoaded("a.cache");
        final String slow = server.url("/slow/slow.mp3");
        cache.download(slow);
        awaitBroadcast("DOWNLOADING");
        cache.selectCache("b.cache");
        server.release();
        awaitBroadcast("DOWNLOADED");
        Host.run();

        AudioCacheMap saved = AudioCacheMap.read(app, "a.cache");
        assertTrue(saved.isCached(slow));
        // SLOW_SIZE bytes on disk show that the complete download landed at the path saved in
        // a.cache.
        assertEquals(TestServer.SLOW_SIZE, new File(saved.getPath(slow)).length());
        assertFalse(cache.containsItem(slow));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Selecting a missing cache file gives an ERROR broadcast with an empty FILE extra. A 404
     * download gives item status ERROR and a message containing 404, without leaving a
     * notification. An AudioCacheUpdater SET_DOWNLOADED for a missing file echoes KEY and PATH in
     * the updater's own ERROR broadcast.
     */
    @Test
    public void errorsReachTheClients() throws Exception {
        selectLoaded("none.cache");
        assertEquals("", last("ERROR").getStringExtra(X + "FILE"));

        String missing = server.url("/missing");
        startAction("DOWNLOAD", "FROM_URI", missing);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(missing).status);
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(0, shadowOf(notifications).size());

        List<Intent> updater = Host.listen("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast.ERROR");
        // AudioCacheUpdater is a separate service with its own action and broadcast prefixes, so
        // it needs its own listener.
        Intent update = new Intent("com.dalravik.djmatamematameoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        update.putExtra(X + "AUDIO_CACHE_FILENAME", "no/such.cache");
        update.putExtra(X + "KEY", "key");
        update.putExtra(X + "PATH", "/music/key");
        app.startService(update);
        Host.run();
        assertEquals("key", updater.get(0).getStringExtra(X + "KEY"));
        assertEquals("/music/key", updater.get(0).getStringExtra(X + "PATH"));
    }

    /**
     * Worked count: with default size N, the downloaded item plus key1 through key(N-1) make
     * exactly N entries, and adding "last" makes N+1. The oldest entry, the download, must then be
     * evicted, its file deleted and a DELETED broadcast sent with its URL.
     */
    @Test
    public void theLeastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        String one = server.url("/audio/one.mp3");
        startAction("DOWNLOAD", "FROM_URI", one);
        String path = cache.getCachedPath(one);
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemSize("key" + i, i);
        }
        // At exactly the default size nothing has been evicted yet.
        assertTrue(cache.containsItem(one));

        cache.setItemSizeAndStatus("last", 1, CacheItem.CacheItemStatus.QUEUED);
        Host.run();

        assertFalse(cache.containsItem(one));
        assertTrue(cache.containsItem("key1"));
        assertFalse(new File(path).exists());
        assertEquals(one, last("DELETED").getStringExtra(X + "FROM_URI"));
    }

    /**
     * Checks the item setters and lookups on the current cache. A status change broadcasts QUEUED,
     * the size is 12 and the downloaded flag is set. An unknown path gives an empty key, and the
     * cache directory is files/audio. A cached path maps back to its URL, and getCacheItem returns
     * an item even for an unknown key.
     */
    @Test
    public void theItemCallsActOnTheCurrentCache() throws Exception {
        cache.setItemSizeAndStatus("key", 12, CacheItem.CacheItemStatus.QUEUED);
        cache.setItemDownloaded("key", true);
        Host.run();
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(12, cache.getCacheItem("key").size);
        assertTrue(cache.isCached("key"));
        assertEquals("", cache.getCacheKey("/nowhere"));
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), cache.getCacheDirectory());

        String one = server.url("/audio/one.mp3");
        startAction("DOWNLOAD", "FROM_URI", one);
        assertEquals(one, cache.getCacheKey(cache.getCachedPath(one)));
        assertNotNull(cache.getCacheItem("unknown"));
    }
}
