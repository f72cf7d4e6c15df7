/*
 * Ties the shared album screen to album 472459, keeping its playlist through the manager's
 * loaded-playlist accessors and showing a year rather than a genre in dialog 2.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 472459.
 */
public class Audio472459 extends AudioActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Reset by infoDialogDismissed once dialog 2 is dismissed.
     */
    boolean showingInfo;

    public Audio472459() {
        super("472459", Audio472459_PlaylistManager.class, R.array.audio472459_files, R.array.audio472459_titles,
                R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        // TrackFetcher.fetch gets this callback for each tapped track.
        return new Audio472459TrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // The fourth line is the year, and the sixth shows infoPath under the URL label; null
        // values print empty.
        return info(new int[] {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_year,
                R.string.info_comment, R.string.info_url},
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    @Override
    void infoDialogDismissed() {
        showingInfo = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // Tagged results go to Audio472459MetadataCallback; a null result first ends the lookup,
        // then runs the toast runnable.
        showResult(result, new Audio472459ToastRunnable(this), new Audio472459DialogRunnable(this, item), new Audio472459MetadataCallback(this, item));
    }

    void refreshTrackInfo() {
        setTitle(infoTitle);
    }
}
