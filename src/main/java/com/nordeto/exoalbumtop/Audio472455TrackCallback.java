package com.nordeto.exoalbumtop;

final class Audio472455TrackCallback implements TrackCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455TrackCallback(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackResult result) {
        this.outer.handleTrackResult(this.item, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message. Any other value leaves lastErrorMessage as it
        // was.
        if (code == -3 || code == -1) {
            // Remember the message for these codes
            this.outer.lastErrorMessage = message;
        }
    }
}
