/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, with the
 * activity as the toast's context.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Audio60035$19 implements Runnable
{
	final Audio60035 this$0;

	Audio60035$19( Audio60035 this$0 )
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
