/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio205710$18 implements Runnable {
	final Radio205710 outer;

	Radio205710$18(Radio205710 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
