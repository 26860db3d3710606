/*
 * Runnable for a failed track info fetch: it removes dialog 3 on the given radio and shows a long
 * toast saying the track info could not be obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Radio91890 radio;

    TrackInfoFailedRunnable(Radio91890 theRadio) {
        radio = theRadio;
    }
}
