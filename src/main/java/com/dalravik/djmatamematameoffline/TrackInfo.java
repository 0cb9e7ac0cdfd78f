/*
 * Reads the artist, album, genre and year tags of a local audio file through
 * MediaMetadataRetriever. Each absent tag becomes an empty string, so callers never have to
 * null-check a field. A file with no tags at all yields null instead of an object.
 */
package com.dalravik.djmatamematameoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a local audio file; a missing tag is "".
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Reads the tags of the file, or returns null when it has none. Throws a RuntimeException when
     * the file cannot be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The joined string is empty only when all four tags are empty: artist "", album "",
            // genre "" and year "" give length 0 and a null result, while a genre tag alone keeps
            // the object.
            boolean none = (info.artist + info.album + info.genre + info.year).length() == 0;
            return none ? null : info;
        } finally {
            // This runs whether setDataSource or a tag read threw, so the retriever is released
            // and any RuntimeException still reaches the caller afterwards.
            try {
                retriever.release();
            } catch (IOException e) {
                // Newer platforms declare this; the retriever is gone either way.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
