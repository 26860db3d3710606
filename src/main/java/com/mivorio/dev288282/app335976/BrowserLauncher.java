/*
 * Starts a VIEW intent for the parsed URL so that whatever app handles the link opens it, with no
 * chooser and no check for a handler first.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the user's browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** Throws ActivityNotFoundException when no app views the link. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
