/*
 * Forwards the track lookup result for one item to the Audio471013, and on error keeps the message
 * only for codes -3 and -1.
 */
package com.nordeto.exoalbumtop;

final class Audio471013TrackCallback implements TrackCallback
{
    final Audio471013 outer;
    final AudioItem item;

    Audio471013TrackCallback(Audio471013 audio471013, AudioItem audioitem)
    {
        outer = audio471013;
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
        // Any other code returns at once and leaves trackErrorMessage as it was.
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
