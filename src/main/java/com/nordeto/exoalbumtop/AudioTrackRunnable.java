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
      // Same steps as AudioTrackInfoCallback with a null result, except access$5500 runs before
      // the fields are filled.
      owner.removeDialog(3);
      
      Audio472457.access$5300(owner);
      Audio472457.access$5500(owner);

      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoComment = "";
      owner.infoFileName = item.url;
      
      Audio472457.access$5100(owner);
      owner.trackInfoDialogShown = true;
      
      owner.showDialog(2);
   }
}
