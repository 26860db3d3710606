/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55969$18 implements Runnable {
	final Radio55969 radio;

	Radio55969$18(final Radio55969 radio) {
		super();
		this.radio = radio;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
