/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio205727$18 implements Runnable {
	final Radio205727	radio;

	Radio205727$18(Radio205727 radio) {
		this.radio	= radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
