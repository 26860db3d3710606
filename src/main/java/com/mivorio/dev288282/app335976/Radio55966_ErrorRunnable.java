/*
 * Removes dialog 3 on the radio and shows the unable_to_get_track_info string in a toast.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55966_ErrorRunnable implements Runnable {
	final Radio55966 radio;

	Radio55966_ErrorRunnable(Radio55966 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
