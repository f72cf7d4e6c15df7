/*
 * Runnable that closes dialog id 3 on the given Audio472455, which also serves as the Context, and
 * shows a long toast saying track info is unavailable.
 */
package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class Audio472455ToastRunnable implements Runnable {
    final Audio472455 outer;

    Audio472455ToastRunnable(final Audio472455 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
