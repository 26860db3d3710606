/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class TrackInfoFailedRunnable
  implements Runnable
{
  final Radio217935 radio;

  TrackInfoFailedRunnable(Radio217935 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
