package com.nordeto.exoalbumtop;

/**
 * Told the outcome of {@link TrackFetcher#fetch}, on the lookup's own thread.
 */
interface TrackCallback {
    void onResult(TrackResult result);

    void onError(String message, int code);
}
