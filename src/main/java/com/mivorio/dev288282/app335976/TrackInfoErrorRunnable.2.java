/*
 * Removes dialog 3 on Radio205687 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio205687 radio;
    
    TrackInfoErrorRunnable(final Radio205687 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
