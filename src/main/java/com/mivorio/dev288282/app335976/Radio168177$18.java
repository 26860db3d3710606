/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio168177$18 implements Runnable {
	final Radio168177 radio;

	Radio168177$18(Radio168177 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
