package com.nordeto.exoalbumtop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} registered under FILENAME to that list file, and
 * answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground services show, on AudioCacheService's channel.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.nordeto.exoalbumtop.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nordeto.exoalbumtop.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.nordeto.exoalbumtop.extra.FILENAME", fileName));
    }
}
