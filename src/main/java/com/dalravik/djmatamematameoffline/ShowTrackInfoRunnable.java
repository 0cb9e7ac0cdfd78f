/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, genre and
 * comment empty, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.dalravik.djmatamematameoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1597303438_dd082cb6a7 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1597303438_dd082cb6a7 audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Any pending track-info request is cancelled and cleared before the fields are
        // overwritten.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.clearTrackInfoRequest();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoViews();
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }
}
