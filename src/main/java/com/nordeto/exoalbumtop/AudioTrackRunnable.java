package com.nordeto.exoalbumtop;

final class AudioTrackRunnable implements Runnable {
   final Audio472457 owner;
   final AudioItem item;

   AudioTrackRunnable(final Audio472457 audio, final AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void run() {
      // Same steps as AudioTrackInfoCallback with a null result, except prepareInfoDialog runs before
      // the fields are filled.
      owner.removeDialog(3);
      
      owner.onTrackInfoLookupFinished();
      owner.prepareInfoDialog();

      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoComment = "";
      owner.infoFileName = item.url;
      
      owner.refreshTrackInfo();
      owner.trackInfoDialogShown = true;
      
      owner.showDialog(2);
   }
}
