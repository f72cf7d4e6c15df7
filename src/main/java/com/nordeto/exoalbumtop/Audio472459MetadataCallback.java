/*
 * Fills the activity's info fields from a track-info lookup result, with empty strings for artist,
 * album and year when the result is null. Title and path come from the item and the comment is
 * cleared before dialog 3 is replaced by dialog 2.
 */
package com.nordeto.exoalbumtop;

final class Audio472459MetadataCallback
    implements TrackInfoCallback
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459MetadataCallback(Audio472459 a_audio, AudioItem a_item) {
        this.audio = a_audio;
        this.item = a_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo a_trackInfo) {

        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();

        audio.infoTitle = item.title;
        if (a_trackInfo != null) {
            audio.infoArtist = a_trackInfo.artist;
            audio.infoAlbum = a_trackInfo.album;
            audio.infoYear = a_trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.url;
        audio.refreshTrackInfo();

        audio.showingInfo = true;
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
