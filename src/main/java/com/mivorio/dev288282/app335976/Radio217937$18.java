/*
 * Removes the owner's dialog 3 and shows a toast saying the track info could not be loaded; the
 * literal 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class UnableToLoadInfoRunnable implements Runnable {
    final Radio217937 owner;

    UnableToLoadInfoRunnable(Radio217937 owner) { 
	    this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
