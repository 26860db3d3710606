/*
 * Adds the analytics preference screen to a settings fragment and wires its "enable_analytics"
 * checkbox. If AnalyticsConfig reports the preference as locked, the stored value is forced to
 * false and the checkbox is shown unchecked and greyed out. Otherwise each toggle logs an event
 * and switches Firebase collection to match. If the checkbox or the shared preferences are
 * missing, nothing beyond loading the XML happens.
 */
package com.mivorio.dev288282.app335976;

import android.content.SharedPreferences;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

final class AnalyticsPreferences {

    static void setupAnalyticsPref(final PreferenceFragmentCompat fragment) {

        // Load the pref XML file
        fragment.addPreferencesFromResource(R.xml.analytics_prefs);

        // Analytics pref
        CheckBoxPreference cbp = (CheckBoxPreference) fragment.findPreference("enable_analytics");
        if (cbp != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
            if (prefs != null) {
                // The user may not toggle analytics here: store the pref as off
                if (AnalyticsConfig.isAnalyticsPrefLocked(MivorioApplication.getAppContext())) {
                    // commit() writes synchronously, so the stored value is already false when the
                    // checkbox is updated below.
                    prefs.edit().putBoolean("enable_analytics", false).commit();

                    cbp.setChecked(false);

                    // Disabling the checkbox keeps the user from turning the locked preference
                    // back on.
                    cbp.setEnabled(false);

                } else {
                    // newValue is the checkbox's new state, so disabled is true when the user turns
                    // analytics off.
                    cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean disabled = !((Boolean) newValue).booleanValue();
                            fragment.getActivity();
                            Analytics.logEvent("Analytics", disabled ? "Disabled in Prefs" : "Enabled in Prefs", null);
                            // When no Firebase instance is set, only the event is logged and
                            // collection is left as it was.
                            if (Analytics.firebaseAnalytics != null) {
                                Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(!disabled);
                            }
                            // Returning true accepts the change, so the checkbox keeps and stores
                            // the new state.
                            return true;
                        }
                    });
                }
            }
        }
    }
}
