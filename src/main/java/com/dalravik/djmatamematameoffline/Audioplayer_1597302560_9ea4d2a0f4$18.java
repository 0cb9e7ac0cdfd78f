package com.dalravik.djmatamematameoffline;

/**
 * Shows the info dialog with only the item's title and path, with no track details.
 */
final class Audioplayer_1597302560_9ea4d2a0f4$18 implements Runnable {
  Audioplayer_1597302560_9ea4d2a0f4$18(Audioplayer_1597302560_9ea4d2a0f4 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown, as in $17.
    this.outer.removeDialog(3);
    Audioplayer_1597302560_9ea4d2a0f4.access$5300(this.outer);
    // Called before the fields are filled, unlike in $17.
    Audioplayer_1597302560_9ea4d2a0f4.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.location;
    Audioplayer_1597302560_9ea4d2a0f4.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
  final AudioItem item;
}
