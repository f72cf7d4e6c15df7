package com.nordeto.exoalbumtop;

/**
 * The playback side's receiving end: the playlist managers hand it each playlist they load or
 * expand, and it keeps the last one.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
