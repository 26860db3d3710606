/*
 * Stores the application context in a static field during onCreate and sets up the analytics
 * instance that Analytics uses.
 */
package com.mivorio.dev288282.app335976;

import android.app.Application;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application: keeps its context for code that has none, and starts analytics with the
 * user's "enable_analytics" choice.
 */
public class MivorioApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any screen is created, so static helpers such as NetworkState can use it. It
        // is null until this runs.
        appContext = getApplicationContext();
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection is on only when the preference is not locked and the user's setting is on. An
        // unset setting counts as on.
        Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(!AnalyticsConfig.isAnalyticsPrefLocked(this)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_analytics", true));
    }
}
