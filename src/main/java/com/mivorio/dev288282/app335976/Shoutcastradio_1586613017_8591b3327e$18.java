/*
 * Closes dialog 3 on the enclosing screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class  Shoutcastradio_1586613017_8591b3327e$18 implements Runnable {
	private final  Shoutcastradio_1586613017_8591b3327e this$0;

	 Shoutcastradio_1586613017_8591b3327e$18(final  Shoutcastradio_1586613017_8591b3327e this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
