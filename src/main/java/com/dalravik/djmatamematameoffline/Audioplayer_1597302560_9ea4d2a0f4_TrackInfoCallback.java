/*
 * The player creates this listener per item. When onTrackInfo arrives, it closes dialog 3 and
 * stops the lookup. It then writes the item's title and location and the result's artist, album
 * and year into the player's info fields. Finally it rebuilds the text with updateTrackInfoText
 * and shows dialog 2.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Shows the info dialog for one item once its track info arrives.
 */
final class Audioplayer_1597302560_9ea4d2a0f4_TrackInfoCallback implements TrackInfoListener {
  Audioplayer_1597302560_9ea4d2a0f4_TrackInfoCallback(Audioplayer_1597302560_9ea4d2a0f4 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoLookup();
    this.outer.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from an earlier item are not
    // shown.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      // The year, not the genre, is copied, matching the year label that updateTrackInfoText uses.
      this.outer.infoYear = trackInfo.year;
    }
    else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // The comment is always cleared and the path always comes from the item, whatever trackInfo
    // holds.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.location;
    this.outer.updateTrackInfoText();
    // Set before refreshControls and showDialog(2); the show-item runnable calls refreshControls
    // before filling the fields.
    this.outer.showingTrackInfo = true;
    this.outer.refreshControls();
    this.outer.showDialog(2);
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
  final AudioItem item;
}
