/*
 * Player screen with its own load listener, info callback and runnables, which reach the player
 * through static helpers that take the player as an argument. The callback and the show-item
 * runnable write itemTitle through itemSubtitle, call prepareInfoDialog to build trackInfoText
 * from those fields with INFO_LABELS, set infoReady and show dialog 2. The load listener calls
 * updateDisplay on success and stores errors with code -3 or -1 in loadError, which takeLoadError
 * returns once. Playlist calls use Audioplayer_1597304984_dff20d67ae_PlaylistManager's loaded
 * playlist.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Intent;

public class Audioplayer_1597304984_dff20d67ae extends AudioplayerActivity {
    String itemTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String itemSubtitle = "";
    boolean infoReady;
    String loadError;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597304984_dff20d67ae_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1597304984_dff20d67ae_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597304984_dff20d67ae_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597304984_dff20d67ae_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1597304984_dff20d67ae_files, R.array.Audioplayer_1597304984_dff20d67ae_titles,
                R.array.Audioplayer_1597304984_dff20d67ae_descriptions, R.array.Audioplayer_1597304984_dff20d67ae_types};
    }

    @Override
    TrackLoader.AudioLoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1597304984_dff20d67ae_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597304984_dff20d67ae_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1597304984_dff20d67ae_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1597304984_dff20d67ae_TrackInfoErrorRunnable(this);
    }

    @Override
    String takeLoadError() {
        String error = loadError;
        loadError = null;
        return error;
    }

    /**
     * Only stops the lookup; the info fields keep their values until a caller overwrites them.
     */
    static void resetTrackInfo(Audioplayer_1597304984_dff20d67ae audioplayer) {
        audioplayer.stopTrackInfoLookup();
    }

    static void refreshViews(Audioplayer_1597304984_dff20d67ae audioplayer) {
        audioplayer.refreshControls();
    }

    /**
     * Reads all six fields at call time, so callers set them first; itemSubtitle is passed last,
     * in the location slot.
     */
    static void prepareInfoDialog(Audioplayer_1597304984_dff20d67ae audioplayer) {
        audioplayer.trackInfoText = audioplayer.trackInfoLines(INFO_LABELS, audioplayer.itemTitle, audioplayer.trackArtist,
                audioplayer.trackAlbum, audioplayer.trackGenre, audioplayer.trackComment, audioplayer.itemSubtitle);
    }

    /**
     * Forwards to onTrackLoaded unchanged, with whatever item the caller passes, which for the
     * load listener is the item it was built with.
     */
    static void updateDisplay(Audioplayer_1597304984_dff20d67ae audioplayer, AudioItem item, LoadedTrack track) {
        audioplayer.onTrackLoaded(item, track);
    }
}
