/*
 * Playlist data plus two helpers. PlaylistFile keeps a playlist in an app-private file as one JSON
 * object: timestamp, id, title, description, category, origin, tags and an items array whose
 * entries hold location, title, description and type. write builds and saves that object, open
 * reads and parses it, and read turns the parsed object back into a Playlist. PlaylistExpander
 * builds a playlist from four parallel string arrays. Both helpers expose volatile flags and a
 * cancel, so another thread can watch their progress and stop them between items.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A titled list of audio items with its metadata.
 */
public class Playlist {
    String id;
    String title;
    String description = "";
    String category = "";
    String origin = "";
    String tags = "";
    /**
     * The list object is never replaced, but its contents can change.
     */
    final List<AudioItem> items = new ArrayList<>();

    /**
     * A new playlist with a new id.
     */
    Playlist(String title) {
        // Every new playlist gets a random UUID; read and toPlaylist overwrite it with a stored
        // id.
        this.id = UUID.randomUUID().toString();
        this.title = title;
    }

    /**
     * A playlist saved as JSON in one of the app's private files, with the time it was saved.
     */
    static class PlaylistFile {
        enum CancelState { NONE, CANCELLED }

        /**
         * Volatile, so a cancel set on another thread is seen by the read loops.
         */
        volatile CancelState cancelState = CancelState.NONE;
        /**
         * Set by open from the file, or by write to the time it saved.
         */
        long timestamp;

        private Playlist playlist;
        private JSONObject content;
        private boolean invalid;
        private volatile boolean reading;
        private volatile boolean writing;

        /**
         * For reading a file.
         */
        PlaylistFile() {
        }

        /**
         * For writing the playlist.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        boolean isInvalid() {
            return invalid;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none, invalid when
         * it does not parse.
         */
        void open(Context context, String fileName) throws IOException {
            // reading is cleared in the finally block, so it is false again even after an
            // exception.
            reading = true;
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel stops reading early, and the partial text still goes to the parser.
                    while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                try {
                    // content is assigned before getLong, so it is kept even when "timestamp" is
                    // missing, which also sets invalid.
                    content = new JSONObject(text.toString("UTF-8"));
                    timestamp = content.getLong("timestamp");
                } catch (JSONException e) {
                    invalid = true;
                }
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist of the opened file, or null when cancelled on the way.
         */
        Playlist read(Context context) throws IOException {
            // Uses the object parsed by open, so open must have completed without setting invalid
            // before this is called.
            reading = true;
            try {
                // Any missing key, here or in an item, raises a JSONException, which comes out as
                // an IOException.
                Playlist result = new Playlist(content.getString("title"));
                result.id = content.getString("id");
                result.description = content.getString("description");
                result.category = content.getString("category");
                result.origin = content.getString("origin");
                result.tags = content.getString("tags");
                JSONArray array = content.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Checked before each item: a cancel drops the items read so far and returns
                    // null, and an empty items array never checks at all.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject item = array.getJSONObject(i);
                    result.items.add(new AudioItem(item.getString("location"), item.getString("title"),
                            item.getString("description"), item.getString("type")));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /**
         * Saves the playlist with the current time.
         */
        void write(Context context, String fileName) throws IOException {
            writing = true;
            try {
                JSONArray array = new JSONArray();
                // playlist is null when the no-argument constructor was used, so write needs the
                // constructor that takes a playlist.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("location", item.location)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // Set before the file is written, so timestamp changes even if writing fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("origin", playlist.origin)
                        .put("tags", playlist.tags)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file with that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }

    /**
     * Builds the playlist of a base playlist's id and title from the arrays of a screen.
     */
    static class PlaylistExpander {
        String description;
        String category;
        String origin;
        String tags;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until expand starts, and running is true only while its loop runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Adds an item for each file, with its title, description and type.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            // The arrays are read by index in parallel, so each must be at least as long as files;
            // a cancel stops the loop and keeps the items added so far.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            running = false;
            // Returning this allows new PlaylistExpander(id, title).expand(...).toPlaylist().
            return this;
        }

        Playlist toPlaylist() {
            // Fields never assigned stay null in the result, unlike a new Playlist, whose fields
            // start as empty strings.
            Playlist playlist = new Playlist(title);
            playlist.id = id;
            playlist.description = description;
            playlist.category = category;
            playlist.origin = origin;
            playlist.tags = tags;
            // The items go into the new playlist's own list, so later changes to one list do not
            // change the other, though the AudioItem objects are shared.
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
