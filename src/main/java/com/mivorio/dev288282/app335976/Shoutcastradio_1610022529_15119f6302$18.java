/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1610022529_15119f6302$18 implements Runnable {
    final Shoutcastradio_1610022529_15119f6302 this$0;
    
    Shoutcastradio_1610022529_15119f6302$18(Shoutcastradio_1610022529_15119f6302 activity) {
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
