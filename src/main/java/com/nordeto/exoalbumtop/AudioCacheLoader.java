/*
 * Loads a saved cache list in the background and reports how that went by local broadcast. Each
 * request reads the file named by FILENAME through AudioCacheMap.load and registers the map with
 * AudioCacheService under that same name, but only when the load succeeds. The broadcast's action
 * ends in the result word, and the MERGE_AND_DELETE value (false when absent) is echoed back.
 */
package com.nordeto.exoalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the list file FILENAME, registers its map with {@link AudioCacheService} under that name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.nordeto.exoalbumtop.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nordeto.exoalbumtop.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.nordeto.exoalbumtop.extra.FILENAME", fileName)
                        .putExtra("com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE", false)));
    }
}
