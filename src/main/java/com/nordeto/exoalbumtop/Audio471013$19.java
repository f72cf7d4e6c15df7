package com.nordeto.exoalbumtop;

import android.widget.Toast;

final class Audio471013$19 implements Runnable
{
    final Audio471013 outer;

    Audio471013$19(Audio471013 audio471013)
    {
        outer = audio471013;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
