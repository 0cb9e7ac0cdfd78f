/*
 * Keeps cached audio items in an access-ordered LinkedHashMap capped at a fixed count, deleting
 * the file of whichever item falls off the least recently used end. All reads and writes of the
 * map go through synchronized methods, and the private item helper creates entries on demand, so
 * every setter also inserts. read and write move the whole map to and from a JSON file of the app,
 * keeping the eviction order, while merge copies another map's entries in. Status changes alone
 * are reported to statusListener, after the lock is released.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by key (their URI), least recently used first. Holds at most size items:
 * the item that a new one pushes out loses its file, which is reported to the deleteListener.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String from, String to, boolean success);
    }

    /**
     * Shared stand-in for no cache.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Told of every evicted file that existed, with the result of deleting it; null turns off the
     * report but not the deletion.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move an entry to the
        // newest end, while containsKey and iteration leave the order alone.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; with size 2 and entries A, B, a get of A gives the order
                // B, A, and a put of C makes three entries, so B is evicted and removed. With size
                // 0 every newly put entry is removed at once.
                if (size() <= size) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Runs inside put, so it holds whatever lock the caller holds; an item with an empty path or
     * no file on disk is dropped without a delete and without a report.
     */
    private void evict(String key, CacheItem item) {
        File file = new File(item.path);
        if ((item.path.length() > 0) && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, item.path, success);
            }
        }
    }

    /**
     * The item under key, added when missing.
     */
    private CacheItem item(String key) {
        // Because items.get counts as an access, this helper refreshes an existing entry, and
        // adding a new one can evict the oldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The get here also moves the entry to the newest end, so merely reading an item's status or
     * path protects it from eviction.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Walks the entries from least to most recently used and returns the first key whose path
     * matches; the scan does not change the order.
     */
    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The item is created if missing and compared under the lock, but the listener is called after
     * leaving it, so the listener never runs while this map's monitor is held; setting the same
     * status twice reports only once.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.status != status);
            item.status = status;
        }
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The folder of the cached files: audio/ in the app's files.
     */
    String getDirectory() {
        return new File(MainApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * Where the file of key is downloaded to.
     */
    String getTempPath(String key) {
        // nameUUIDFromBytes gives the same name-based UUID for the same key bytes, so repeated
        // downloads of one URI always use the same .tmp file in the audio folder.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + ".tmp").getAbsolutePath();
    }

    /**
     * Takes in the other cache's items; where both hold a key, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        // The other map's entries are copied under its own lock first, then put under this one, so
        // the two monitors are never held together.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects themselves are put, so both maps share them afterwards;
                // each put also refreshes the key's order and can evict this map's oldest items
                // and delete their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the cache saved in the app's private file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is collected as bytes before decoding, so a multi-byte UTF-8 character
        // split across two 8192-byte reads is still decoded correctly.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Entries are added in file order, which write produces from least to most recently used,
        // so the order comes back; if the file holds more items than the default size, the first
        // ones are evicted and their files deleted even though no listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
        }
        return map;
    }

    /**
     * Saves the cache in the app's private file, least recently used item first.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the JSON building holds the lock; the file itself is written afterwards from
            // this snapshot.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded));
                }
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // Callers see a single exception type, IOException, for both build and write failures.
            throw new IOException(e);
        }
    }
}
