/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Radio218188 owner;

    TrackInfoFailureTask(Radio218188 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
