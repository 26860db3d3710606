/*
 * Static-only entry points that the screens call around their ad layout. The class keeps no state,
 * the private constructor blocks instances, and both methods return at once without touching their
 * arguments.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: no ad network is bundled with this app, so it shows no ad. The
 * screens call it where an ad would be loaded or refreshed, and these calls do nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the screen's ad layout; the layout stays as it is.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads when a screen comes back from the background.
     */
    public static void refresh() {
    }
}
