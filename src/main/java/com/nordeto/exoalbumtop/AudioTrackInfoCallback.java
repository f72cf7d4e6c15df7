/*
 * Handles a finished track info lookup: closes dialog 3, fills the owner's info fields with the
 * item's title and URL plus the result's artist, album and genre, then prepares and shows dialog
 * 2.
 */
package com.nordeto.exoalbumtop;

final class AudioTrackInfoCallback implements TrackInfoCallback { 
   final Audio472457 owner;
   final AudioItem item;

   AudioTrackInfoCallback(final Audio472457 audio, final AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      
      owner.onTrackInfoLookupFinished();
      owner.infoTitle = item.title;
      // A null result still opens the dialog, with empty artist, album and genre.
      if (trackInfo != null) {         
         owner.infoArtist = trackInfo.artist;
         owner.infoAlbum = trackInfo.album;
         owner.infoGenre = trackInfo.genre;
      } else {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoGenre = "";
      }
      owner.infoComment = "";
      owner.infoFileName = item.url;
      
      owner.refreshTrackInfo();
      owner.trackInfoDialogShown = true;
      owner.prepareInfoDialog();
      owner.showDialog(2);
   }
}
