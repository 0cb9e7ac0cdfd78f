/*
 * Player screen that routes playlist calls to PlaylistManager and supplies its own load listener,
 * info callback and runnables: TrackLoadCallback, TrackInfoCallback, ShowTrackInfoRunnable and
 * TrackInfoErrorRunnable, each built with this activity. Its info fields hold title, artist,
 * album, genre, comment and location, and updateTrackInfoViews turns them into trackInfoText using
 * INFO_LABELS. lastError is handed out once by takeLoadError.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Intent;

public class Audioplayer_1597303438_dd082cb6a7 extends AudioplayerActivity {
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    boolean hasTrackInfo;
    String lastError;

    @Override
    Intent createLoadIntent(String fileName) {
        return PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1597303438_dd082cb6a7_files, R.array.Audioplayer_1597303438_dd082cb6a7_titles,
                R.array.Audioplayer_1597303438_dd082cb6a7_descriptions, R.array.Audioplayer_1597303438_dd082cb6a7_types};
    }

    @Override
    TrackLoader.AudioLoadListener createLoadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String takeLoadError() {
        // Returns the stored error once and clears it, so a repeated call gives null until a new
        // error is stored.
        String error = lastError;
        lastError = null;
        return error;
    }

    /**
     * This method and clearTrackInfoRequest both only stop the lookup; they differ in name, not in
     * effect.
     */
    void cancelTrackInfoRequest() {
        stopTrackInfoLookup();
    }

    void clearTrackInfoRequest() {
        stopTrackInfoLookup();
    }

    void updateTrackInfoViews() {
        // The values are read at call time, so the info fields must be set before this runs.
        trackInfoText = trackInfoLines(INFO_LABELS, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
