package com.nordeto.exoalbumtop;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheController {
    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    CacheItem getCacheItem(String key);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean downloadAudio(String fromUri);

    boolean startDownload(String fromUri, boolean enforce, boolean autoplay, PendingIntent startPlaying);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean flag);
}
