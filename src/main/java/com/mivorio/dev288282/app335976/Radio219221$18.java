/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Radio219221 instance as its context.
 */
package com.mivorio.dev288282.app335976;

import android.widget.Toast;

final class Radio219221$18
         implements Runnable
{
    final /* synthetic */ Radio219221 this$0;

    Radio219221$18(final Radio219221 this$0) {
        this.this$0 = this$0;
    }

	@Override
	public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
