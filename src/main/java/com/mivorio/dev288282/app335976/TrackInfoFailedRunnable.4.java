/*
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio91891 radio;

    TrackInfoFailedRunnable(Radio91891 radio91891) {
        this.radio = radio91891;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
