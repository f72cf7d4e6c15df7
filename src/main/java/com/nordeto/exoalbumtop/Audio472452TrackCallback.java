/*
 * Passes the track lookup result for one item to the Audio472452, and on error stores the message
 * only for codes -3 and -1.
 */
package com.nordeto.exoalbumtop;

final class Audio472452TrackCallback implements TrackCallback
{
    final Audio472452 outer;
    final AudioItem item;

    Audio472452TrackCallback(Audio472452 audio472452, AudioItem audioitem)
    {
        outer = audio472452;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        outer.handleTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Every other code returns at once, leaving trackErrorMessage as it was.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            outer.trackErrorMessage = message;
            break;
        }
    }
}
