/*
 * When a track info request yields nothing, it closes dialog 3 and shows a long error toast; the
 * track fields keep their earlier values.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55964NoTrackInfoRunnable implements Runnable {
   final Radio55964 radio;

   Radio55964NoTrackInfoRunnable(Radio55964 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
