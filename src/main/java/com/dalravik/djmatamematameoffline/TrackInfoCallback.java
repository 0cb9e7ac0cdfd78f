package com.dalravik.djmatamematameoffline;

/**
 * Receives a track-info lookup result and copies it, together with the item's title and location,
 * into the owner's info fields, then updates the views and replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1597303438_dd082cb6a7 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1597303438_dd082cb6a7 audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null result still completes the flow, with artist, album and genre set to empty
        // strings.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoViews();
        owner.hasTrackInfo = true;
        owner.clearTrackInfoRequest();
        owner.showDialog(2);
    }
}
