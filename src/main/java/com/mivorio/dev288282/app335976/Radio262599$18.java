/*
 * Runnable that removes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, with
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio262599$18
    implements Runnable
{

    Radio262599$18(Radio262599 radio262599)
    {
        this$0 = radio262599;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio262599 this$0;
}
