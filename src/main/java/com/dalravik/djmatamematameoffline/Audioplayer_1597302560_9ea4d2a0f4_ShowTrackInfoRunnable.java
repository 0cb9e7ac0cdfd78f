/*
 * Used as this player's show-item runnable, and its steps run in a fixed order. Dialog 3 and the
 * lookup are stopped first, then controls are refreshed, then the info fields are rewritten and
 * the text rebuilt. showingTrackInfo is set just before dialog 2 is shown.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Shows the info dialog with only the item's title and path, with no track details.
 */
final class Audioplayer_1597302560_9ea4d2a0f4_ShowTrackInfoRunnable implements Runnable {
  Audioplayer_1597302560_9ea4d2a0f4_ShowTrackInfoRunnable(Audioplayer_1597302560_9ea4d2a0f4 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown, as in the track info callback.
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoLookup();
    // Called before the fields are filled, unlike in the track info callback.
    this.outer.refreshControls();
    this.outer.infoTitle = this.item.title;
    // Blanking these four fields drops any values left by an earlier item.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.location;
    this.outer.updateTrackInfoText();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
  final AudioItem item;
}
