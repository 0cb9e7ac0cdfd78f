/*
 * Removes the owner's dialog 3 and shows a long toast reporting that track info could not be
 * fetched; no info fields change.
 */
package com.dalravik.djmatamematameoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597303438_dd082cb6a7 owner;

    TrackInfoErrorRunnable(Audioplayer_1597303438_dd082cb6a7 audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
