/*
 * The player uses this runnable to show dialog 2 for an item that has no lookup result. It closes
 * dialog 3, stops the lookup through resetTrackInfo and calls refreshViews before writing the
 * fields, so the refresh runs before the fields change. Then prepareInfoDialog rebuilds the text,
 * and infoReady is set before the dialog opens.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Shows the info dialog with only the item's title and subtitle, without any track metadata.
 */
final class Audioplayer_1597304984_dff20d67ae_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1597304984_dff20d67ae outer;
    final AudioItem item;

    Audioplayer_1597304984_dff20d67ae_ShowTrackInfoRunnable(Audioplayer_1597304984_dff20d67ae audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Remove progress dialog
        outer.removeDialog(3);

        Audioplayer_1597304984_dff20d67ae.resetTrackInfo(outer);

        Audioplayer_1597304984_dff20d67ae.refreshViews(outer);

        // On this path artist, album, genre and comment are always blank.
        outer.itemTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        // itemSubtitle takes the item's location, the same value the info callback puts there.
        outer.itemSubtitle = item.location;

        Audioplayer_1597304984_dff20d67ae.prepareInfoDialog(outer);

        // Track info is ready for display
        outer.infoReady = true;

        // Show track info
        outer.showDialog(2);
    }
}
