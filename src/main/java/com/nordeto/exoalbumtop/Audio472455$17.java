package com.nordeto.exoalbumtop;

final class Audio472455$17 implements TrackInfoCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455$17(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * A null info clears title, artist and album rather than keeping the values from an earlier
     * track.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        Audio472455.access$5300(this.outer);
        this.outer.infoPath = this.item.url;
        if (info != null) {
            this.outer.infoTitle = info.title;
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        this.outer.infoComment = "";
        this.outer.infoName = this.item.title;
        Audio472455.access$5100(this.outer);
        this.outer.infoRequested = true;
        Audio472455.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
