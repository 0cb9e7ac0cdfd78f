/*
 * Resolves a playable source for an AudioItem and reports it through AudioLoadListener. load tries
 * localFile first, which prefers an existing downloaded copy from the cache map over the item's
 * own non-stream path. Failing that, a non-stream location counts as a missing file (code -3). An
 * http or https location plays directly only while NetworkUtils reports online; otherwise load
 * reports code -1.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;

import java.io.File;

/**
 * Finds where an item plays from: its downloaded copy, its local file, or its stream.
 */
final class TrackLoader {

    interface AudioLoadListener {
        void onLoaded(LoadedTrack track);

        /**
         * -1: offline with a stream; -3: the local file is missing.
         */
        void onError(String message, int code);
    }

    private TrackLoader() {
    }

    /**
     * The item's downloaded copy in the cache map (may be null), or its local file, or null when
     * it has neither.
     */
    static String localFile(AudioItem item, AudioCacheMap cache) {
        String location = item.location;
        // The mapped file must still exist on disk, so a map entry whose file was removed falls
        // back to the item's own location.
        if ((cache != null) && cache.isCached(location) && new File(cache.getPath(location)).exists()) {
            return cache.getPath(location);
        }
        // Streams never count as local here, so an http URL returns null even if a same-named file
        // existed.
        return (!isStream(location) && new File(location).exists()) ? location : null;
    }

    private static boolean isStream(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    /**
     * Loads the item, given the screen's cache map (may be null).
     */
    static void load(Context context, AudioItem item, AudioCacheMap cache, AudioLoadListener listener) {
        String file = localFile(item, cache);
        if (file != null) {
            listener.onLoaded(new LoadedTrack(item, file));
        } else if (!isStream(item.location)) {
            listener.onError(context.getString(R.string.error_file_not_found, item.location), -3);
        } else if (NetworkUtils.isOnline()) {
            listener.onLoaded(new LoadedTrack(item, item.location));
        } else {
            listener.onError(context.getString(R.string.error_offline), -1);
        }
    }
}
