/*
 * Forwards a track lookup's result to its Audio472457 owner together with the item it was made
 * for, and for error codes -1 and -3 keeps the message in owner.trackInfoError; other codes are
 * ignored.
 */
package com.nordeto.exoalbumtop;

final class AudioTrackCallback implements TrackCallback { 
   final Audio472457 owner;
   final AudioItem item;

   AudioTrackCallback(final Audio472457 audio, final AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void onResult(TrackResult trackResult) {
      owner.handleTrackResult(item, trackResult);
   }
   
   @Override
   public final void onError(String errorMessage, int errorCode) {
      switch (errorCode) {
         case -1:
		 case -3:
            owner.trackInfoError = errorMessage;
            break;
      }
   }
}
