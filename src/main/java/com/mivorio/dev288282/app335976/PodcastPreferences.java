/*
 * Reads the play mode from the default SharedPreferences; the private constructor leaves only the
 * static helper.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode by name; STREAM when none is stored.
     */
    public static PlaybackMode getPlayMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString("play_mode", PlaybackMode.STREAM.name());
        // valueOf needs the stored string to match a PlaybackMode constant name exactly, case
        // included; any other value throws IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
