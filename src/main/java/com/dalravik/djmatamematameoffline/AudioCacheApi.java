package com.dalravik.djmatamematameoffline;

/**
 * What clients of the {@link AudioCacheService} ask of the current cache.
 */
interface AudioCacheApi {
    /**
     * Sets the size of the item under key.
     */
    void setItemSize(String key, int size);

    /**
     * Sets the size and the status of the item under key.
     */
    void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status);

    /**
     * Sets the status of the item under key.
     */
    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    /**
     * Marks the file of the item under key downloaded, or not.
     */
    void setItemDownloaded(String key, boolean downloaded);

    /**
     * The item under key, or an empty one.
     */
    CacheItem getCacheItem(String key);

    /**
     * Whether the cache holds an item under key.
     */
    boolean containsItem(String key);

    /**
     * Whether the file of the item under key has been downloaded.
     */
    boolean isCached(String key);

    /**
     * The path of the file of the item under key, or "".
     */
    String getCachedPath(String key);

    /**
     * The key of the item whose file is at path, or "".
     */
    String getCacheKey(String path);

    /**
     * The folder of the cached files.
     */
    String getCacheDirectory();

    /**
     * Downloads the file at uri into the cache; false when it cannot be queued.
     */
    boolean download(String uri);
}
