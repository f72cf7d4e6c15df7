/*
 * Ties the shared album screen to album 472455, storing its playlist through the manager's
 * loaded-playlist accessors and naming the screen after the track's name field.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 472455.
 */
public class Audio472455 extends AudioActivity {
    /**
     * Set by Audio472455TrackCallback.onError, which keeps the message for only two error codes.
     */
    String lastErrorMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    boolean infoRequested;

    public Audio472455() {
        super("472455", Audio472455_PlaylistManager.class, R.array.audio472455_files, R.array.audio472455_titles,
                R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        return new Audio472455TrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // This album lists a name line first and no genre line; infoPath fills the URL label's
        // line, since labels and values match by position.
        return info(new int[] {R.string.info_name, R.string.info_title, R.string.info_artist, R.string.info_album,
                R.string.info_comment, R.string.info_url},
                infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath);
    }

    @Override
    void infoDialogDismissed() {
        infoRequested = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // Shows the result through this album's toast, dialog and track info classes, as
        // AudioActivity.showResult chooses.
        showResult(result, new Audio472455ToastRunnable(this), new Audio472455DialogRunnable(this, item), new Audio472455TrackInfoCallback(this, item));
    }

    void refreshTrackInfo() {
        // The title follows infoName, which is also the first line of dialog 2.
        setTitle(infoName);
    }
}
