package com.nordeto.exoalbumtop;

import android.widget.Toast;

/**
 * Failure path: closes progress dialog 3 and shows a long toast instead of the details dialog.
 */
final class Audio472461ToastRunnable implements Runnable {
	final Audio472461 outer;


	Audio472461ToastRunnable(final Audio472461 prebinded_outer) {
		outer = prebinded_outer;
	}

	@Override
	public final void run() {
		// dismiss no longer needed progress dialog
		outer.removeDialog(3);

		// display an error message
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
