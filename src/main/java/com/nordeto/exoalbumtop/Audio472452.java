/*
 * Ties the shared album screen to album 472452 through its playlist manager, whose load intent
 * comes from buildLoadIntent, and through its own callbacks and info fields.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 472452.
 */
public class Audio472452 extends AudioActivity {
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean infoDialogPending;

    public Audio472452() {
        // The array resources go in the order AudioActivity expects: files, titles, descriptions,
        // then track types.
        super("472452", Audio472452_PlaylistManager.class, R.array.audio472452_files, R.array.audio472452_titles,
                R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio472452_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        return new Audio472452TrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // Each label takes the value at the same position; null values print as empty, and the
        // result is trimmed.
        return info(new int[] {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre,
                R.string.info_comment, R.string.info_url},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    void infoDialogDismissed() {
        infoDialogPending = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // On the UI thread one path is chosen: a null result ends the lookup and shows the toast,
        // missing info runs the dialog runnable, and present info goes to the info callback.
        showResult(result, new Audio472452ToastRunnable(this), new Audio472452DialogRunnable(this, item), new Audio472452TrackInfoCallback(this, item));
    }

    void refreshTrackInfo() {
        setTitle(infoTitle);
    }
}
