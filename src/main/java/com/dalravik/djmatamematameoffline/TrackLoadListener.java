/*
 * Load listener that ties one audio item to the activity, passing a finished load to onTrackLoaded
 * along with that item.
 */
package com.dalravik.djmatamematameoffline;

final class TrackLoadListener implements TrackLoader.AudioLoadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackLoadListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loaded) {
        activity.onTrackLoaded(item, loaded);
    }

    @Override
    public final void onError(String message, int errcode) {
        // Only error codes -3 and -1 store the message in lastLoadError; any other code is dropped
        // with no effect.
        if (errcode == -3 || errcode == -1) {
            activity.lastLoadError = message;
        }
    }
}
