/*
 * When onTrackInfo is called, this callback closes dialog 3 and stops the lookup. It then copies
 * the item's title and location, and the result's artist, album and genre, into the activity's
 * trackInfo fields, rebuilds the text with updateTrackInfo and shows dialog 2. The item is fixed
 * at construction, so the fields always describe the item given when the callback was made.
 */
package com.dalravik.djmatamematameoffline;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_TrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Runs the same steps as ShowTrackRunnable but fills artist, album and genre from the
        // lookup.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();

        activity.trackInfoLocation = item.location;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoGenre = info.genre;
        } else {
            // A null info clears these, so values from an earlier track are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment always becomes blank, because no comment is read from the lookup result.
        activity.trackInfoComment = "";
        activity.trackInfoTitle = item.title;

        activity.updateTrackInfo();
        // Set before refreshControls and showDialog.
        activity.trackInfoDialogShowing = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
}
