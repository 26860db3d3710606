/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio217936 owner;

	TrackInfoErrorRunnable(final Radio217936 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Remove the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
