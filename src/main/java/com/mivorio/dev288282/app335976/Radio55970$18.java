/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the radio
 * as the toast's context.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55970$18 implements Runnable {
	final Radio55970 radio;

	Radio55970$18(final Radio55970 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
