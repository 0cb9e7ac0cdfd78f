/*
 * Player screen that takes everything from AudioplayerActivity except its playlist source. Load
 * intents, the action prefix and the playlist come from
 * Audioplayer_1597304338_053667db79_PlaylistManager, and its tracks come from four string-array
 * resources.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Intent;

public class Audioplayer_1597304338_053667db79 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597304338_053667db79_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1597304338_053667db79_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The current playlist is the manager's shared playlist, read and written through
        // getSharedPlaylist and setSharedPlaylist.
        return Audioplayer_1597304338_053667db79_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597304338_053667db79_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1597304338_053667db79_files, R.array.Audioplayer_1597304338_053667db79_titles,
                R.array.Audioplayer_1597304338_053667db79_descriptions, R.array.Audioplayer_1597304338_053667db79_types};
    }
}
