/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586613117_9018b935fc$18 implements Runnable {

    final Shoutcastradio_1586613117_9018b935fc this$0;

    Shoutcastradio_1586613117_9018b935fc$18(Shoutcastradio_1586613117_9018b935fc activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
