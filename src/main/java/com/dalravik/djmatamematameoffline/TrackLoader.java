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
     * Loads the item, given the screen's cache map (may be null).
     */
    static void load(Context context, AudioItem item, AudioCacheMap cache, AudioLoadListener listener) {
        String location = item.location;
        if ((cache != null) && cache.isCached(location) && new File(cache.getPath(location)).exists()) {
            listener.onLoaded(new LoadedTrack(item, cache.getPath(location)));
        } else if (!location.startsWith("http://") && !location.startsWith("https://")) {
            if (new File(location).exists()) {
                listener.onLoaded(new LoadedTrack(item, location));
            } else {
                listener.onError(context.getString(R.string.error_file_not_found, location), -3);
            }
        } else if (NetworkUtils.isOnline()) {
            listener.onLoaded(new LoadedTrack(item, location));
        } else {
            listener.onError(context.getString(R.string.error_offline), -1);
        }
    }
}
