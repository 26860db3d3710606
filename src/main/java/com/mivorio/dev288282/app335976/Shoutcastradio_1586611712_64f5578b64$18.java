package com.mivorio.dev288282.app335976;

import android.widget.Toast;

// Closes the progress dialog and tells the user that the track info could not be fetched.
final class Shoutcastradio_1586611712_64f5578b64$18 implements Runnable
{
	final Shoutcastradio_1586611712_64f5578b64 this$0;

	Shoutcastradio_1586611712_64f5578b64$18(Shoutcastradio_1586611712_64f5578b64 aActivity)
	{
		this$0 = aActivity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG. The text comes from a string resource.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
