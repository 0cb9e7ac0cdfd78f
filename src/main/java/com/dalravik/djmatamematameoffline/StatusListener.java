package com.dalravik.djmatamematameoffline;

/**
 * Hears the status changes of a cache's items.
 */
interface StatusListener {
    /**
     * The item under key has a new status.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
