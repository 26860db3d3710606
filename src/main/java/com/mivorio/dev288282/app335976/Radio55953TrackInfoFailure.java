/*
 * Runnable for a failed track-info lookup: removes dialog 3 and tells the user with a toast.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55953TrackInfoFailure implements Runnable {
	Radio55953TrackInfoFailure(Radio55953 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio55953 radio;
}
