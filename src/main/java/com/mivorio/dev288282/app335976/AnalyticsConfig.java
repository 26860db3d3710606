/*
 * Reads one boolean build resource, so the answer comes from the build's resources and not from
 * any stored user choice.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;

/**
 * Build settings for analytics.
 */
final class AnalyticsConfig {

    private AnalyticsConfig() {
    }

    /**
     * True when this build keeps analytics off and does not let the user turn it on (the
     * analytics_pref_locked setting).
     */
    static boolean isAnalyticsPrefLocked(Context context) {
        return context.getResources().getBoolean(R.bool.analytics_pref_locked);
    }
}
