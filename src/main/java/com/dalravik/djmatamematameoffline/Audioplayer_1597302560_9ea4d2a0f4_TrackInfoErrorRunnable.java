/*
 * The player hands out this runnable for a failed track info lookup. It closes dialog 3 and shows
 * a long toast with the unable_to_get_track_info string, leaving the info fields and
 * showingTrackInfo as they were.
 */
package com.dalravik.djmatamematameoffline;

import android.widget.Toast;

/**
 * Used when track info cannot be read.
 */
final class Audioplayer_1597302560_9ea4d2a0f4_TrackInfoErrorRunnable implements Runnable {
  Audioplayer_1597302560_9ea4d2a0f4_TrackInfoErrorRunnable(Audioplayer_1597302560_9ea4d2a0f4 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first, so it does not stay open behind the toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
}
