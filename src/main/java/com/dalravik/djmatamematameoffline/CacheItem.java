/*
 * Mutable record of one cached audio file. A new item has an empty path, size 0, status READY and
 * downloaded false. The downloaded flag and the DOWNLOADED status are separate fields that nothing
 * here ties together.
 */
package com.dalravik.djmatamematameoffline;

/**
 * One entry of an {@link AudioCacheMap}: where its file is, its size, its download status and
 * whether the file has been downloaded.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    CacheItemStatus status = CacheItemStatus.READY;
    boolean downloaded;

    /**
     * A new item that no cache holds.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
