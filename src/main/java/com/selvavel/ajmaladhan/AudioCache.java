package com.selvavel.ajmaladhan;

/**
 * A cache of audio files: one CacheItem for each source URI, telling where its file is stored,
 * how far its download got and whether the file is complete.
 */
public interface AudioCache {
    CacheItem getItem(String fromPath);
    void updateItem(String fromPath, int progress, CacheItem.ItemStatus status);
    void setProgress(String fromPath, int progress);
    void setStatus(String fromPath, CacheItem.ItemStatus status);
    void setPath(String fromPath, String toPath);
    void setComplete(String fromPath, boolean complete);
    String getCacheDirectory();
    void setListener(StatusListener listener);
    boolean contains(String fromPath);
    boolean exists(String fromPath);
    CacheItem.ItemStatus getStatus(String fromPath);
    String getPath(String fromPath);
    String getCacheName(String fromPath);
    String buildPath(String fromPath);
}
