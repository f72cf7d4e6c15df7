package com.nordeto.exoalbumtop;

final class Audio472455DialogRunnable implements Runnable {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455DialogRunnable(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * Fills the same fields as the metadata callback does for null info, except that prepareInfoDialog
     * runs before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoLookupFinished();
        this.outer.prepareInfoDialog();
        this.outer.infoPath = this.item.url;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoName = this.item.title;
        this.outer.refreshTrackInfo();
        this.outer.infoRequested = true;
        this.outer.showDialog(2);
    }
}
