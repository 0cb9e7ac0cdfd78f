/*
 * Player screen that routes playlist calls to Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager
 * and supplies its own load listener, info callback and runnables, all bound to this activity. The
 * load listener leaves errors in errorMessage, and takeLoadError hands each one back once. The
 * info callback and the show-item runnable both fill the info fields and call updateTrackInfoText,
 * which turns the fields into trackInfoText with a year line. Both set showingTrackInfo before
 * dialog 2 is shown.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Intent;

public class Audioplayer_1597302560_9ea4d2a0f4 extends AudioplayerActivity {
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean showingTrackInfo;
    /**
     * Written by the load listener only for codes -3 and -1, and cleared by takeLoadError.
     */
    String errorMessage;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1597302560_9ea4d2a0f4_files, R.array.Audioplayer_1597302560_9ea4d2a0f4_titles,
                R.array.Audioplayer_1597302560_9ea4d2a0f4_descriptions, R.array.Audioplayer_1597302560_9ea4d2a0f4_types};
    }

    @Override
    TrackLoader.AudioLoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1597302560_9ea4d2a0f4_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597302560_9ea4d2a0f4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1597302560_9ea4d2a0f4_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1597302560_9ea4d2a0f4_TrackInfoErrorRunnable(this);
    }

    @Override
    String takeLoadError() {
        // Returns the stored error at most once: a second call without a new error gives null.
        String error = errorMessage;
        errorMessage = null;
        return error;
    }

    /** Updates the track info text, with the year where the other screens show the genre. */
    void updateTrackInfoText() {
        // The label ids are listed in the same order as the six values after them, so changing one
        // list means changing the other in step.
        trackInfoText = trackInfoLines(new int[]{R.string.info_title, R.string.info_artist,
                        R.string.info_album, R.string.info_year, R.string.info_comment, R.string.info_location},
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
