/*
 * Runnable that closes dialog 3 on the given Audio472452 and shows the unable-to-get-track-info
 * toast, using outer as the Context.
 */
package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class Audio472452ToastRunnable implements Runnable
{
    final Audio472452 outer;

    Audio472452ToastRunnable(Audio472452 audio472452)
    {
        outer = audio472452;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
