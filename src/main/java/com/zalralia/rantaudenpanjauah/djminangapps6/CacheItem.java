package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * One entry of an AudioCacheMap: whether the file is downloaded, where it is, the item's state and
 * the stored play progress.
 */
public class CacheItem {
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public String filePath = "";
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
