/*
 * Passes a track lookup result to the activity together with the item it was requested for; on
 * error it keeps the message only for codes -3 and -1.
 */
package com.nordeto.exoalbumtop;

final class Audio472459TrackCallback
    implements TrackCallback
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459TrackCallback(Audio472459 a_audio, AudioItem a_item) {
        this.audio = a_audio;
        this.item = a_item;
    }

    @Override
    public final void onResult(TrackResult a_result) {
        audio.handleTrackResult(item, a_result);
    }

    @Override
    public final void onError(String a_errorMessage, int a_errorCode) {
        // Any other code leaves lastErrorMessage unchanged.
        switch (a_errorCode) {
        case -3:
        case -1:
            audio.lastErrorMessage = a_errorMessage;
            break;
        default:
            break;
        }
    }
}
