/*
 * Turns a category, action and label into one Firebase Analytics event through a shared static
 * instance.
 */
package com.mivorio.dev288282.app335976;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the screens' events to Firebase Analytics.
 */
public final class Analytics {

    /**
     * Set by MivorioApplication; null until the application has started. AnalyticsPreferences
     * switches its collection on and off.
     */
    static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    /**
     * The category names the event (characters Firebase does not take in a name become '_'); the
     * action and label go along as its parameters.
     */
    public static void logEvent(String category, String action, String label) {
        // Events sent before the application has set the instance are dropped, not queued.
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // \W matches any character other than a letter, digit or underscore, so the category
        // "Player Screen-1" becomes the event name "Player_Screen_1".
        firebaseAnalytics.logEvent(category.replaceAll("\\W", "_"), params);
    }
}
