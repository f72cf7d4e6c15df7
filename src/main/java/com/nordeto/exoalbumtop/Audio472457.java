/*
 * Ties the shared album screen to album 472457; unlike the other screens, its lookup callback,
 * result runnables and info callback are the Audio-prefixed classes without an album number.
 */
package com.nordeto.exoalbumtop;

import android.content.Intent;

/**
 * The album screen of album 472457.
 */
public class Audio472457 extends AudioActivity {
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Cleared by infoDialogDismissed when dialog 2 closes.
     */
    boolean trackInfoDialogShown;

    public Audio472457() {
        super("472457", Audio472457_PlaylistManager.class, R.array.audio472457_files, R.array.audio472457_titles,
                R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent loadIntent(final String filename) {
        return Audio472457_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audio472457_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackCallback trackCallback(final AudioItem item) {
        // TrackFetcher.fetch reports the tapped item's lookup to this callback, built from the
        // screen and the item.
        return new AudioTrackCallback(this, item);
    }

    @Override
    String infoMessage() {
        // infoFileName sits under the URL label because values pair with labels by position.
        return info(new int[] {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre,
                R.string.info_comment, R.string.info_url},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    @Override
    void infoDialogDismissed() {
        trackInfoDialogShown = false;
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // A null result ends the lookup and runs AudioTrackErrorRunnable; a result without info
        // runs AudioTrackRunnable; tags go to AudioTrackInfoCallback.
        showResult(result, new AudioTrackErrorRunnable(this), new AudioTrackRunnable(this, item), new AudioTrackInfoCallback(this, item));
    }

    void refreshTrackInfo() {
        setTitle(infoTitle);
    }
}
