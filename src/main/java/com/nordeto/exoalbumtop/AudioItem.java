package com.nordeto.exoalbumtop;

/**
 * One track of a {@link Playlist}: its title, the URL of its audio, and the description and type
 * that the album's resources give it.
 */
public class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(final String title, final String url, final String description, final String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
