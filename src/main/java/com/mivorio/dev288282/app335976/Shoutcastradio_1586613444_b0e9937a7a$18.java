/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586613444_b0e9937a7a$18 implements Runnable {

	final Shoutcastradio_1586613444_b0e9937a7a owner;

	Shoutcastradio_1586613444_b0e9937a7a$18(Shoutcastradio_1586613444_b0e9937a7a shoutcastradio_1586613444_b0e9937a7a)
	{
		super();
		owner = shoutcastradio_1586613444_b0e9937a7a;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
