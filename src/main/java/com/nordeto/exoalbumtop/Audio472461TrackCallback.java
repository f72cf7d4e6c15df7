/*
 * Relays a track lookup for one AudioItem back to its Audio472461: results go to
 * handleTrackResult, and errors only record their message in lastErrorMessage.
 */
package com.nordeto.exoalbumtop;

final class Audio472461TrackCallback implements TrackCallback {

	final Audio472461 outer;
	final AudioItem item;


	Audio472461TrackCallback(final Audio472461 prebinded_outer, final AudioItem prebinded_item) {
		outer = prebinded_outer;
		item = prebinded_item;
	}

	@Override
	public final void onResult(TrackResult result) {
		// Passes the item bound at construction, so the outer activity knows which track the
		// result belongs to.
		outer.handleTrackResult(item, result);
	}

	@Override
	public final void onError(String error_message, int error_code) {
		// only these error codes keep the error message
		switch (error_code) {
			case -3: {
				outer.lastErrorMessage = error_message;
			}
			break;

			case -1: {
				outer.lastErrorMessage = error_message;
			}
			break;
		}
	}
}
