/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio180272$18 implements Runnable {

    final Radio180272 activity;

     Radio180272$18(Radio180272 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
