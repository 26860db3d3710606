/*
 * Runnable bound to a Radio91886 that closes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio91886ToastRunnable implements Runnable {
   final Radio91886 owner;

   Radio91886ToastRunnable(Radio91886 radio) {
      this.owner = radio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
