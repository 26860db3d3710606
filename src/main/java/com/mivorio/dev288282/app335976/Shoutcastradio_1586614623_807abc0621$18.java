/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586614623_807abc0621$18 implements Runnable {
    final Shoutcastradio_1586614623_807abc0621 this$0;

    Shoutcastradio_1586614623_807abc0621$18(Shoutcastradio_1586614623_807abc0621 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
