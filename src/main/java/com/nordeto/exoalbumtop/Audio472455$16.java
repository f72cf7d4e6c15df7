package com.nordeto.exoalbumtop;

final class Audio472455$16 implements TrackCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455$16(final Audio472455 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Audio472455.access$3300(this.outer, this.item, result);
    }
    
    @Override
    public final void onError(final String filename, final int status) {
        // Only statuses -3 and -1 record the filename. Any other value leaves failedFilename as it
        // was.
        if (status == -3 || status == -1) {
            // Remember the filename for these statuses
            this.outer.failedFilename = filename;
        }
    }
}
