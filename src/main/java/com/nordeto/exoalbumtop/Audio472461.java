/*
 * Ties the shared album screen to album 472461; its track tags live in the details fields, which
 * feed both dialog 2 and the screen title.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 472461.
 */
public class Audio472461 extends AudioActivity {
    String lastErrorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsLocation;
    /**
     * Set back to false by infoDialogDismissed when dialog 2 closes.
     */
    boolean trackDetailsShown;

    public Audio472461() {
        super("472461", Audio472461_PlaylistManager.class, R.array.audio472461_files, R.array.audio472461_titles,
                R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        return new Audio472461TrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // Six labels meet six details fields by position, with the year fourth and detailsLocation
        // under the URL label; null fields print empty.
        return info(new int[] {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_year,
                R.string.info_comment, R.string.info_url},
                detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsLocation);
    }

    @Override
    void infoDialogDismissed() {
        trackDetailsShown = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // On the UI thread, a null result ends the lookup and runs the toast runnable; a result
        // lacking info runs the dialog runnable.
        showResult(result, new Audio472461ToastRunnable(this), new Audio472461DialogRunnable(this, item), new Audio472461TrackInfoCallback(this, item));
    }

    void refreshTrackInfo() {
        // The title takes detailsTitle, the same value as dialog 2's first line.
        setTitle(detailsTitle);
    }
}
