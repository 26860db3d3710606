/*
 * Starts screens from a given activity with an intent built by the caller, and keeps no state of
 * its own.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the screens that the RSS screens lead to.
 */
public final class Navigator {

    /**
     * Has only static members, and the private constructor prevents instances.
     */
    private Navigator() {
    }

    /** Starts the screen the intent names; throws ActivityNotFoundException when there is none. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
