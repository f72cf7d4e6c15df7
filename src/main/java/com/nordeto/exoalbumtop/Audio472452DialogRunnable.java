/*
 * Runnable that closes dialog 3 and opens dialog 2 on the given Audio472452, filling in only the
 * item's title and URL.
 */
package com.nordeto.exoalbumtop;

final class Audio472452DialogRunnable implements Runnable
{
    final Audio472452 outer;
    final AudioItem item;

    Audio472452DialogRunnable(Audio472452 audio472452, AudioItem audioitem)
    {
        outer = audio472452;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoLookupFinished();
        outer.prepareInfoDialog();
        outer.infoTitle = item.title;
        // Artist, album, genre and comment are cleared so values from an earlier item don't
        // remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.refreshTrackInfo();
        outer.infoDialogPending = true;
        outer.showDialog(2);
    }
}
