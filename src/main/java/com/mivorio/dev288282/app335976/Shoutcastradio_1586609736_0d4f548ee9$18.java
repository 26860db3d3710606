/*
 * Removes dialog 3 and shows a toast saying that track info could not be retrieved; the 1 passed
 * to makeText is Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Shoutcastradio_1586609736_0d4f548ee9$18 implements Runnable
{
    final Shoutcastradio_1586609736_0d4f548ee9 this$0;
    
    Shoutcastradio_1586609736_0d4f548ee9$18(final Shoutcastradio_1586609736_0d4f548ee9 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
