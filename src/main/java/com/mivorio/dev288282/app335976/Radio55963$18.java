/*
 * Runnable that removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio55963$18 implements Runnable {
    Radio55963$18(Radio55963 owner) {
        this.owner = owner;
    }

    final Radio55963 owner;

    @Override
    public final void run() {
        owner.removeDialog(3 /* DIALOG_FETCHING_TRACK_INFO */);
        // Duration 1 is Toast's long length.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
