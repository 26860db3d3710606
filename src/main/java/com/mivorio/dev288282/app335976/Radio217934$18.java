/*
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio217934$18 implements Runnable {
    final Radio217934 owner;

    Radio217934$18(Radio217934 radio217934) {
        owner = radio217934;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
