/*
 * Takes track info for one item, closes dialog 3, copies title and URL from the item and artist,
 * album and genre from the result, then shows dialog 2.
 */
package com.nordeto.exoalbumtop;

final class Audio472452TrackInfoCallback implements TrackInfoCallback
{
    final Audio472452 outer;
    final AudioItem item;

    Audio472452TrackInfoCallback(Audio472452 audio472452, AudioItem audioitem)
    {
        outer = audio472452;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.onTrackInfoLookupFinished();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.refreshTrackInfo();
        outer.infoDialogPending = true;
        // Here prepareInfoDialog runs after the fields are filled and refreshed.
        outer.prepareInfoDialog();
        outer.showDialog(2);
    }
}
