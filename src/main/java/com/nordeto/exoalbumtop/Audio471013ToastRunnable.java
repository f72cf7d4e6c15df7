/*
 * Runnable that closes dialog 3 on the given Audio471013 and shows the unable-to-get-track-info
 * toast, with outer as the Context.
 */
package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class Audio471013ToastRunnable implements Runnable
{
    final Audio471013 outer;

    Audio471013ToastRunnable(Audio471013 audio471013)
    {
        outer = audio471013;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
