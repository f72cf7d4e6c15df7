package com.nordeto.exoalbumtop;

final class Audio472455$18 implements Runnable {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455$18(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * Fills the same fields as the metadata callback does for null info, except that access$5500
     * runs before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472455.access$5300(this.outer);
        Audio472455.access$5500(this.outer);
        this.outer.infoPath = this.item.url;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoName = this.item.title;
        Audio472455.access$5100(this.outer);
        this.outer.infoRequested = true;
        this.outer.showDialog(2);
    }
}
