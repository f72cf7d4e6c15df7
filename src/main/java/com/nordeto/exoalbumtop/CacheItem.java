package com.nordeto.exoalbumtop;

/**
 * One entry of an {@link AudioCacheMap}: where the audio is cached, whether the file there is
 * complete (the flag), and the state of its download.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile boolean flag;
    volatile CacheItemStatus status = CacheItemStatus.READY;
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
