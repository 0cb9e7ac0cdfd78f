/*
 * Runnable the player hands out when track info cannot be got. It touches none of the info fields
 * or infoReady, only dialog 3 and a long toast with the unable_to_get_track_info string.
 */
package com.dalravik.djmatamematameoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audioplayer_1597304984_dff20d67ae_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597304984_dff20d67ae outer;

    Audioplayer_1597304984_dff20d67ae_TrackInfoErrorRunnable(Audioplayer_1597304984_dff20d67ae audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        // Remove progress dialog
        outer.removeDialog(3);

        // Show error message
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
