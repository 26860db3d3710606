/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55961$18 implements Runnable {
	final Radio55961 radio;
	
    Radio55961$18(Radio55961 radio) {
    	this.radio = radio;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
         .show();
	}
}
