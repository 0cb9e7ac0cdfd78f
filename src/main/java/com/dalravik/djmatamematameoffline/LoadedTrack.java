/*
 * Pairs an item with the source it plays from; both fields are final and set only by the
 * constructor.
 */
package com.dalravik.djmatamematameoffline;

/**
 * An item ready to play, with the source to play it from: a downloaded copy, a local file or the
 * stream URL.
 */
public class LoadedTrack {
    final AudioItem item;
    final String source;

    LoadedTrack(AudioItem item, String source) {
        this.item = item;
        this.source = source;
    }
}
