/*
 * Loads one saved audio cache file in the background and reports the outcome as a local broadcast
 * whose action ends in the result. On success the map read by AudioCacheMap.read is stored through
 * AudioCacheService.putCache under the same file name, so later getCache calls with that name find
 * it.
 */
package com.dalravik.djmatamematameoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a saved cache file and stores its map under the file's name in
 * {@link AudioCacheService#putCache}; answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.FILENAME");
        String result;
        try {
            // putCache runs only when read returns, so a missing or broken file leaves any map
            // already stored under the name untouched.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // openFileInput throws this when the app has no file of that name, which is kept apart
            // from parse and I/O failures.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalravik.djmatamematameoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalravik.djmatamematameoffline.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag is passed back unchanged (false when absent), so
        // whoever receives the answer can act on it without keeping its own state.
        broadcast.putExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalravik.djmatamematameoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
