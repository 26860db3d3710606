/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55957$18
    implements Runnable {

    final Radio55957 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio55957$18(Radio55957 context) {
        this.this$0 = context;
    }
}
