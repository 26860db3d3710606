/*
 * Handles a track info lookup that gave nothing: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586611627_269f7bdc1a$18 implements Runnable {
    final Shoutcastradio_1586611627_269f7bdc1a activity;

    Shoutcastradio_1586611627_269f7bdc1a$18(Shoutcastradio_1586611627_269f7bdc1a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
