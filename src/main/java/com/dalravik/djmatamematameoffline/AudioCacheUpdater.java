/*
 * Records a finished download in a cache file other than the one currently in use, from a
 * background service in the foreground. It prefers the map already stored under that file name in
 * AudioCacheService, falls back to reading the file, and starts an empty map when the file does
 * not exist yet. The item gets the path, downloaded flag and DOWNLOADED status, then the whole map
 * is written back. The answer is a local broadcast ending in SAVED or ERROR that echoes the
 * request.
 */
package com.dalravik.djmatamematameoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks a download done in a cache file that is not the current one (SET_DOWNLOADED); answers
 * SAVED or ERROR with the KEY, the PATH and the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startSavingNotification(this, R.id.audio_cache_updater_notification);
        String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.KEY");
        String path = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.PATH");
        String result = "ERROR";
        // Any other action is answered ERROR without touching the file.
        if ("com.dalravik.djmatamematameoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // Using the stored map, when there is one, keeps the memory copy and the file in
                // step, since the change is made to that same object.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a fresh map, so the first download into a new
                        // cache file still succeeds; other read failures fall to the outer catch.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Path and downloaded flag are set before setStatus, so a status listener on a
                // stored map already sees the complete item.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dalravik.djmatamematameoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied first, then KEY and PATH are put again, so they hold even
        // when the request lacked them (as null).
        broadcast.putExtras(intent);
        broadcast.putExtra("com.dalravik.djmatamematameoffline.extra.KEY", key);
        broadcast.putExtra("com.dalravik.djmatamematameoffline.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
