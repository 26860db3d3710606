package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio239298NoItemRunnable implements Runnable {
   final Radio239298 this$0;

   Radio239298NoItemRunnable(Radio239298 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 before the message; the 1 below is Toast.LENGTH_LONG.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
