/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable { 
   final Audio472457 owner;

   AudioTrackErrorRunnable(final Audio472457 audio) {
      this.owner = audio;
   }
   
   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
