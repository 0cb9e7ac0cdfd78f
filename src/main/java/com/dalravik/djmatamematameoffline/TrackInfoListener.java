/*
 * Callback that receives a file's parsed tags, or null when it is untagged.
 */
package com.dalravik.djmatamematameoffline;

/**
 * Receives the tags read from a track's file, or null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
