/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's context.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio219220 owner;

	TrackInfoErrorRunnable(final Radio219220 owner_) {
		owner = owner_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
