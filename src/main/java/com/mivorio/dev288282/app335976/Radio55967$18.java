/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55967$18 implements Runnable
{
  final Radio55967 radio;

  Radio55967$18(Radio55967 paramRadio55967)
  {
    radio = paramRadio55967;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
