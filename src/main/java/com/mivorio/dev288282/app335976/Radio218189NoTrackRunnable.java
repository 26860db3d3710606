/*
 * Posted as a Runnable, it ends a track info request that found nothing; the track fields on radio
 * are not touched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast. Dialog 2 is not opened.
 */
final class Radio218189NoTrackRunnable implements Runnable {
  final Radio218189 radio;

  Radio218189NoTrackRunnable(final Radio218189 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // show an error
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
