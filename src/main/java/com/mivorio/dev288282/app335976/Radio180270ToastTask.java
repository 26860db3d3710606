package com.mivorio.dev288282.app335976;

import android.widget.Toast;

/**
 * Task that shows a {@link Toast} message to the user when track information cannot be retrieved.
 */
final class Radio180270ToastTask implements Runnable {
    private final Radio180270 radio;

    Radio180270ToastTask(Radio180270 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on this path too, as in the other track info tasks.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
