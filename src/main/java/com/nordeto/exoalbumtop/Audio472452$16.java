package com.nordeto.exoalbumtop;

final class Audio472452$16 implements TrackCallback
{
    final Audio472452 outer;
    final AudioItem item;

    Audio472452$16(Audio472452 audio472452, AudioItem audioitem)
    {
        outer = audio472452;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // Forwards the result together with the item this callback was created for.
        Audio472452.access$3300(outer, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 keep their message in trackErrorMessage; every other code is
        // ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            outer.trackErrorMessage = s;
            break;
        }
    }
}
