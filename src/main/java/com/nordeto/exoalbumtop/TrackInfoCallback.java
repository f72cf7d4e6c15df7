package com.nordeto.exoalbumtop;

/**
 * Shows the tags of a track.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
