/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55965$18 implements Runnable
{
  final Radio55965 radio;

  Radio55965$18(Radio55965 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
