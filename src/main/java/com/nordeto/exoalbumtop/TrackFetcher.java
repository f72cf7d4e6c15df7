package com.nordeto.exoalbumtop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags in the background.
 */
final class TrackFetcher {
    private TrackFetcher() {
    }

    /**
     * Reads the tags of the item's URL on a thread of its own. A source that can't be opened is
     * reported with onError(message, -1); onResult always follows, with null after an error.
     */
    static void fetch(final AudioItem item, final TrackCallback callback) {
        new Thread(() -> {
            TrackResult result = null;
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.url, new HashMap<String, String>());
                final TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                final boolean tagged = info.title != null || info.artist != null || info.album != null
                        || info.genre != null || info.year != null;
                result = new TrackResult(tagged ? info : null);
            } catch (final RuntimeException e) {
                callback.onError(e.getMessage(), -1);
            } finally {
                try {
                    retriever.release();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            callback.onResult(result);
        }, "TrackFetcher").start();
    }
}
