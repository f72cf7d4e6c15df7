/*
 * Marks one download as finished in a cache list and writes that list back to its file. When
 * AudioCacheService has a map registered under the list name, that map is changed in place.
 * Otherwise the list is loaded from its file, or started empty if there is no file, and that copy
 * is saved without being registered. The item gets the new PATH, then the cached flag, then
 * DOWNLOADED.
 */
package com.nordeto.exoalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a list other than the current one: SET_DOWNLOADED gives the
 * list (AUDIO_CACHE_FILENAME), KEY and PATH. Answers SAVED with every extra it was given, or ERROR
 * with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.nordeto.exoalbumtop.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.nordeto.exoalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is the one clients see, so its status listener hears the DOWNLOADED
            // change; a loaded or new map has no listener.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath must run before setFlag(true). setPath deletes the old file and clears the
            // flag only when the item was cached at a different path, so setting the flag
            // afterwards keeps it set.
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, fileName);
            result = new Intent("com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            result = new Intent("com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.ERROR")
                    .putExtra(EXTRA_PREFIX + "KEY", key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
