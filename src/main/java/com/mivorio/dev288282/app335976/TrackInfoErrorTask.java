/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio262600 activity;

	TrackInfoErrorTask(Radio262600 activity)
	{
		this.activity = activity;
		}

	@Override
	public final void run()
	{
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
		}
}
