/*
 * Runnable that removes dialog 3 on the held Radio217938 and shows a long toast that track info is
 * unavailable.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio217938$18 implements Runnable {
    final Radio217938 this$0;

    Radio217938$18(Radio217938 radio217938) {
        this.this$0 = radio217938;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
