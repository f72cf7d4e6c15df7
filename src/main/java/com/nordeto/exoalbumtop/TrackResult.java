package com.nordeto.exoalbumtop;

/**
 * What a track lookup found: its tags, or null info when the track has none.
 */
public class TrackResult {
    final TrackInfo info;

    TrackResult(final TrackInfo info) {
        this.info = info;
    }
}
