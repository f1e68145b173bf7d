package com.selvavel.ajmaladhan;

import java.io.Serializable;

/**
 * The record of one cached file: where it is stored, its download progress and status, and
 * whether the file is complete.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int progress;
    public ItemStatus status = ItemStatus.NONE;
    public boolean complete;

    // the record of a file that is not in the cache:
    public static CacheItem empty() { return new CacheItem(); }
}
