/*
 * Resolves the theme a context runs under and reads the app name that this theme declares, so the
 * name can differ from one activity theme to another. getThemeId gives the id that getAppName
 * takes.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * The app's theme and the app name it carries (R.attr.app_name).
 */
public final class AppTheme {

    private AppTheme() {
    }

    /**
     * The theme resource id the manifest gives the activity (its own, else the application's), or
     * the application's theme for any other context.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            // resolveActivityInfo reads the manifest entry for the component, so a theme applied
            // in code with setTheme does not show up here.
            return new Intent().setComponent(((Activity) context).getComponentName())
                    .resolveActivityInfo(context.getPackageManager(), 0).getThemeResource();
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The app name that the theme themeId sets in R.attr.app_name, or else the application's label.
     */
    public static String getAppName(Context context, int themeId) {
        TypedArray a = new ContextThemeWrapper(context, themeId).obtainStyledAttributes(new int[]{R.attr.app_name});
        String name = a.getString(0);
        // The typed array is recycled before the fallback is chosen, so it is returned on both
        // paths.
        a.recycle();
        return name != null ? name : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
