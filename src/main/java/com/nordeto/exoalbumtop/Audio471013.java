/*
 * Ties the shared album screen to album 471013 through its playlist manager, its own lookup
 * callbacks and its info fields.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 471013.
 */
public class Audio471013 extends AudioActivity {
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean infoDialogPending;

    public Audio471013() {
        // AudioActivity reads the four arrays by position as the files, titles, descriptions and
        // track types of the expand request, so their order matters.
        super("471013", Audio471013_PlaylistManager.class, R.array.audio471013_files, R.array.audio471013_titles,
                R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        return new Audio471013TrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // Labels and values pair by position. A null field prints as empty, so a null infoUrl
        // leaves the trimmed text ending at the last label's colon.
        return info(new int[] {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre,
                R.string.info_comment, R.string.info_url},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    void infoDialogDismissed() {
        infoDialogPending = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // A null result ends the lookup and runs the toast runnable; a result without info runs
        // the dialog runnable; otherwise the tags reach the info callback.
        showResult(result, new Audio471013ToastRunnable(this), new Audio471013DialogRunnable(this, item), new Audio471013TrackInfoCallback(this, item));
    }

    void refreshTrackInfo() {
        setTitle(infoTitle);
    }
}
