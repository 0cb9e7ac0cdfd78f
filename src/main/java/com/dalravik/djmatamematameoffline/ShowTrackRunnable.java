/*
 * Runnable that replaces the activity's lookup dialog with the track-info dialog, filling the info
 * fields from one audio item.
 */
package com.dalravik.djmatamematameoffline;

final class ShowTrackRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.refreshControls();

        // Only location and title come from the item; the other fields are blanked so an earlier
        // track's values never show when updateTrackInfo reads them.
        activity.trackInfoLocation = item.location;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoTitle = item.title;

        activity.updateTrackInfo();
        activity.trackInfoDialogShowing = true;
        activity.showDialog(2);
    }
}
