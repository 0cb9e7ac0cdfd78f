package com.dalravik.djmatamematameoffline;

/**
 * Shows the info dialog for one item once its track info arrives.
 */
final class Audioplayer_1597302560_9ea4d2a0f4$17 implements TrackInfoListener {
  Audioplayer_1597302560_9ea4d2a0f4$17(Audioplayer_1597302560_9ea4d2a0f4 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1597302560_9ea4d2a0f4.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from an earlier item are not
    // shown.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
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
    Audioplayer_1597302560_9ea4d2a0f4.access$5100(this.outer);
    // Set before access$5500 and showDialog(2); $18 calls access$5500 before filling the fields.
    this.outer.showingTrackInfo = true;
    Audioplayer_1597302560_9ea4d2a0f4.access$5500(this.outer);
    this.outer.showDialog(2);
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
  final AudioItem item;
}
