/*
 * The player creates this listener for each item load. A successful load is passed to
 * onTrackLoaded with the bound item. An error with code -3 or -1 leaves its message in
 * errorMessage for takeLoadError to return.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Load listener bound to one AudioItem.
 */
final class Audioplayer_1597302560_9ea4d2a0f4_TrackLoadListener implements TrackLoader.AudioLoadListener {
  Audioplayer_1597302560_9ea4d2a0f4_TrackLoadListener(Audioplayer_1597302560_9ea4d2a0f4 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedTrack loadedTrack) {
    // Forwards the item captured at construction, not whatever is current when loading finishes.
    this.outer.onTrackLoaded(this.item, loadedTrack);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; other codes are ignored.
    if ((code == -3) || 
      (code == -1))
      this.outer.errorMessage = message;
  }

  final Audioplayer_1597302560_9ea4d2a0f4 outer;
  final AudioItem item;
}
