/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586614435_d1bb57c10d$18 implements Runnable {
	private final Shoutcastradio_1586614435_d1bb57c10d outer;

	Shoutcastradio_1586614435_d1bb57c10d$18(Shoutcastradio_1586614435_d1bb57c10d outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);	//Progress dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}
