/*
 * Callback for one AudioItem's track-info lookup: when the result arrives it closes dialog 3,
 * copies the result and the item's url and title into the activity's info fields, then refreshes
 * and shows dialog 2.
 */
package com.nordeto.exoalbumtop;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455TrackInfoCallback(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoLookupFinished();
        this.outer.infoPath = this.item.url;
        // A null result still opens dialog 2, with empty title, artist and album fields.
        if (info != null) {
            this.outer.infoTitle = info.title;
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoComment = "";
        this.outer.infoName = this.item.title;
        this.outer.refreshTrackInfo();
        this.outer.infoRequested = true;
        this.outer.prepareInfoDialog();
        this.outer.showDialog(2);
    }
}
