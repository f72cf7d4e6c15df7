package com.nordeto.exoalbumtop;

/**
 * Fills the detail fields for one item, then shows dialog 2 last so it reads the filled fields.
 */
final class Audio472461TrackInfoCallback implements TrackInfoCallback {
	final Audio472461 outer;
	final AudioItem item;


	Audio472461TrackInfoCallback(final Audio472461 prebinded_outer, final AudioItem prebinded_item) {
		outer = prebinded_outer;
		item = prebinded_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// dismiss no longer needed progress dialog
		outer.removeDialog(3);

		outer.onTrackInfoLookupFinished();

		// track item we are displaying details on
		outer.detailsTitle = item.title;

		// track info expected?
		if (track_info != null) {
			outer.detailsArtist = track_info.artist;
			outer.detailsAlbum = track_info.album;
			outer.detailsYear = track_info.year;
		}
		// no track info expected
		else {
			// Empty strings are used rather than null when no info arrives.
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsYear = "";
		}
		// The comment is always empty here.
		outer.detailsComment = "";
		outer.detailsLocation = item.url;

		outer.refreshTrackInfo();

		// track details dialog is displayed
		outer.trackDetailsShown = true;

		outer.prepareInfoDialog();

		// display track details in dialog
		outer.showDialog(2);
	}
}
