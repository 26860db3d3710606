/*
 * Ends a track info request that produced nothing with a long unable_to_get_track_info toast,
 * leaving the track fields and dialog 2 untouched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio239298NoItemRunnable implements Runnable {
   final Radio239298 radio;

   Radio239298NoItemRunnable(Radio239298 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 before the message.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
