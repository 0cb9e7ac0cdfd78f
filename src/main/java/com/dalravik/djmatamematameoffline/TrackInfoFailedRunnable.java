/*
 * Runnable that reports a failed track-info lookup: it removes the same dialog ShowTrackRunnable
 * removes, then shows a long error toast.
 */
package com.dalravik.djmatamematameoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoFailedRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
