package com.nordeto.exoalbumtop;

/**
 * Shows dialog 2 with only title and location. The other detail fields are emptied so no values
 * from an earlier item remain.
 */
final class Audio472461DialogRunnable implements Runnable {

	final Audio472461 outer;
	final AudioItem item;


	Audio472461DialogRunnable(final Audio472461 prebinded_outer, final AudioItem prebinded_item) {
		outer = prebinded_outer;
		item = prebinded_item;
	}

	@Override
	public final void run() {
		// dismiss no longer needed progress dialog
		outer.removeDialog(3);

		outer.onTrackInfoLookupFinished();
		outer.prepareInfoDialog();

		// track item we are displaying details on
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsYear = "";
		outer.detailsComment = "";
		outer.detailsLocation = item.url;

		outer.refreshTrackInfo();

		// track details dialog is displayed
		outer.trackDetailsShown = true;

		// display track details in dialog
		outer.showDialog(2);
	}
}
