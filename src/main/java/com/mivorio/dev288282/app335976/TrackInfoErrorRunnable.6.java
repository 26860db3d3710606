/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio91889 radio;

	TrackInfoErrorRunnable(Radio91889 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
