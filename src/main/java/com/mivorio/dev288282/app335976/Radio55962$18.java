/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55962$18
	implements Runnable
{
	final Radio55962 radio;

	Radio55962$18(Radio55962 activity)
	{
		this.radio = activity;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
