/*
 * Listener bound to one item, created by the player for each load. onLoaded goes through the
 * static updateDisplay helper to onTrackLoaded with the item given at construction, so a late
 * result still names that item. onError keeps only the messages of codes -3 and -1 in loadError
 * for takeLoadError.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Forwards load results for one item to the player that created this listener.
 */
final class Audioplayer_1597304984_dff20d67ae_TrackLoadListener implements TrackLoader.AudioLoadListener {
    final Audioplayer_1597304984_dff20d67ae outer;
    final AudioItem item;

    Audioplayer_1597304984_dff20d67ae_TrackLoadListener(Audioplayer_1597304984_dff20d67ae audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        Audioplayer_1597304984_dff20d67ae.updateDisplay(outer, item, loadedTrack);
    }


    @Override
    public final void onError(String message, int code) {
        // Only the messages of these error codes are kept
        switch (code) {
            // Only codes -3 and -1 store their message in loadError. Any other code leaves
            // loadError unchanged.
            case -3:
            case -1:
                outer.loadError = message;
                break;
        }
    }
}
