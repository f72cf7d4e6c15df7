/*
 * Shows the info dialog for one item when no track metadata is used. It ends the lookup, fills
 * title and path from the item, clears artist, album, year and comment, then removes dialog 3 and
 * shows dialog 2.
 */
package com.nordeto.exoalbumtop;

final class Audio472459DialogRunnable
    implements  Runnable
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459DialogRunnable(Audio472459 a_audio, AudioItem a_item) {
        this.audio = a_audio;
        this.item = a_item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();
        audio.prepareInfoDialog();

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.url;
        audio.refreshTrackInfo();

        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
