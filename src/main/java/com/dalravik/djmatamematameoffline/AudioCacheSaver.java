/*
 * Saves the cache map stored under a given file name to that file from a background service,
 * showing a foreground notification while it works. The map is taken from
 * AudioCacheService.getCache, so the in-memory state at handling time is what gets written. The
 * outcome goes out as a local broadcast whose action ends in SAVED or ERROR and carries the file
 * name.
 */
package com.dalravik.djmatamematameoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map stored under a file's name in {@link AudioCacheService#getCache} to that file;
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started in the foreground there, as its start asks.
     */
    static void startSavingNotification(Service service, int id) {
        // Uses the "audio_cache" channel with a fixed download-done icon; each caller passes its
        // own notification id, so the saver and the updater do not replace each other's
        // notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entered before any work so the service is in the foreground for the whole write.
        startSavingNotification(this, R.id.audio_cache_saver_notification);
        String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // No map stored under the name means nothing is written and ERROR is sent.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dalravik.djmatamematameoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification once the answer has gone out.
        stopForeground(true);
    }
}
