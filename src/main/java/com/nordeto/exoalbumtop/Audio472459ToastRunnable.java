/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, using the
 * activity as the toast's context.
 */
package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class Audio472459ToastRunnable
    implements  Runnable
{
    final Audio472459 audio;

    Audio472459ToastRunnable(Audio472459 a_audio) {
        this.audio = a_audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
