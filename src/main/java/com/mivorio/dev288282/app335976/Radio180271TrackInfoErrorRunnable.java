/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

/**
 * Runnable shown when track info could not be retrieved.
 */
final class Radio180271TrackInfoErrorRunnable implements Runnable {
    final Radio180271 radio;

    Radio180271TrackInfoErrorRunnable(Radio180271 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // This is the same dialog id that the track info callbacks remove before they open dialog
        // 2.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
