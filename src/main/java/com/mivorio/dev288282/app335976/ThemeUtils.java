/*
 * Static helpers that open a TypedArray on a context's theme for one attribute, read it and
 * recycle it.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, e.g. from the toolbar theme that R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr points to, or 0 when the context's theme
     * does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Index 0 because the requested array holds a single attribute. The default of 0 is never
        // a valid resource id.
        int resId = a.getResourceId(0, 0);
        // Recycled once the value has been read, because the array goes back to a shared pool and
        // must not be used afterwards.
        a.recycle();
        return resId;
    }

    /**
     * The context with the theme themeId applied over its own.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary, its default state).
     */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Unlike getSecondaryColor, this has no fallback: a theme without the attribute gives 0,
        // which is a fully transparent colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary, its default state), or
     * fallbackColor when the theme sets none.
     */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
