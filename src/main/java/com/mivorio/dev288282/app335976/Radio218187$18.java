/*
 * Runnable that removes dialog id 3 and shows a long toast that track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio218187$18 implements Runnable {
	final Radio218187 radio;
	Radio218187$18 ( Radio218187 radio ) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
