/*
 * Looks up the app's declared activities through the package manager on every call, so nothing is
 * cached and each call makes a fresh package query. getIndex matches an activity by its class name
 * against the declared names, and getTitle turns an index back into a label. The two agree as long
 * as the declared list stays the same.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The app's screens as the manifest declares them, in its order: a screen's index there and the
 * title (label) of the screen at an index.
 */
public final class ActivityRegistry {

    private ActivityRegistry() {
    }

    /** The activity's index among the declared screens, or -1. */
    public static int getIndex(Activity activity) {
        ActivityInfo[] activities = getActivities(activity);
        for (int i = 0; i < activities.length; i++) {
            // The match uses the runtime class name, so an instance of an undeclared subclass of a
            // declared activity gets -1.
            if (activities[i].name.equals(activity.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The label of the screen at index, or null when there is none. */
    public static String getTitle(Context context, int index) {
        ActivityInfo[] activities = getActivities(context);
        if (index < 0 || index >= activities.length) {
            return null;
        }
        return activities[index].loadLabel(context.getPackageManager()).toString();
    }

    private static ActivityInfo[] getActivities(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // A package with no declared activities gives a null array; returning an empty one
            // lets the callers' loop and bounds check run without null checks.
            return activities != null ? activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
