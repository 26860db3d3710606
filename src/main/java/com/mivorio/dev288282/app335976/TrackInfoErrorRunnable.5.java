/*
 * Closes dialog 3 on Radio91887 and shows a long toast (duration 1) saying track info could not be
 * fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio91887 radio;

    TrackInfoErrorRunnable(Radio91887 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
