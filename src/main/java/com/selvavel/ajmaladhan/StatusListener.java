package com.selvavel.ajmaladhan;

/**
 * Told of each status change of a cached item.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.ItemStatus status);
}
