/*
 * Removes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio168178$18 implements Runnable {
	final Radio168178 outer;

	Radio168178$18(Radio168178 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
