/*
 * The player creates this listener per item. onTrackInfo closes dialog 3 and stops the lookup,
 * then copies the item's title and location and the result's artist, album and genre into the
 * player's fields. It then builds the dialog text, sets infoReady, refreshes the views and shows
 * dialog 2. The refresh comes after the fields are set, unlike in the show-item runnable.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Fills the player's info fields from the fetched metadata for one item, then shows the info
 * dialog.
 */
final class Audioplayer_1597304984_dff20d67ae_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1597304984_dff20d67ae outer;
    final AudioItem item;

    Audioplayer_1597304984_dff20d67ae_TrackInfoCallback(Audioplayer_1597304984_dff20d67ae audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove progress dialog
        outer.removeDialog(3);

        // Old values are reset first so nothing from a previous track remains.
        Audioplayer_1597304984_dff20d67ae.resetTrackInfo(outer);

        outer.itemTitle = item.title;
        // Without metadata, artist, album and genre are blanked instead of keeping old values.
        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            // The genre is taken from the result; its year is not read on this screen.
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is always cleared, since it is never taken from trackInfo.
        outer.trackComment = "";
        // The location goes into itemSubtitle, which prepareInfoDialog passes as the last value.
        outer.itemSubtitle = item.location;

        // The dialog is prepared only after every field has been set, because it is built from
        // them.
        Audioplayer_1597304984_dff20d67ae.prepareInfoDialog(outer);

        // Track info is ready for display
        outer.infoReady = true;

        // Refresh the views with the new track info
        Audioplayer_1597304984_dff20d67ae.refreshViews(outer);

        // Show track info
        outer.showDialog(2);
    }

}
