/*
 * Player screen that takes everything from AudioplayerActivity except where its playlist comes
 * from. Load intents, the action prefix and the current playlist all go through
 * Audioplayer_1597301585_ebcd1cc06f_PlaylistManager, and its tracks come from four string-array
 * resources.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Intent;

public class Audioplayer_1597301585_ebcd1cc06f extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        // The resource ids are in the same order as the arguments of PlaylistExpander.expand:
        // files, titles, descriptions, types.
        return new int[]{R.array.Audioplayer_1597301585_ebcd1cc06f_files, R.array.Audioplayer_1597301585_ebcd1cc06f_titles,
                R.array.Audioplayer_1597301585_ebcd1cc06f_descriptions, R.array.Audioplayer_1597301585_ebcd1cc06f_types};
    }
}
