package com.nordeto.exoalbumtop;

final class Audio471013$18 implements Runnable
{
    final Audio471013 outer;
    final AudioItem item;

    Audio471013$18(Audio471013 audio471013, AudioItem audioitem)
    {
        outer = audio471013;
        item = audioitem;
    }

    /**
     * Opens dialog 2 with only the item's title and URL; artist, album, genre and comment are
     * cleared.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio471013.access$5300(outer);
        Audio471013.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio471013.access$5100(outer);
        outer.infoDialogPending = true;
        outer.showDialog(2);
    }
}
