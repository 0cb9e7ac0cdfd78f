/*
 * Hands a finished track load to the owner together with the item that requested it; errors only
 * record their message.
 */
package com.dalravik.djmatamematameoffline;

final class TrackLoadCallback implements TrackLoader.AudioLoadListener {
    final Audioplayer_1597303438_dd082cb6a7 owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1597303438_dd082cb6a7 audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedtrack) {
        owner.onTrackLoaded(item, loadedtrack);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastError; any other code is ignored.
        if (code == -3 || code == -1)
            owner.lastError = message;
    }
}
