/*
 * Holds card-list colours: a static one shared by every user and one kept per instance.
 */
package com.mivorio.dev288282.app335976;

/**
 * Theme colours of the card lists: primaryColor is the app-wide accent, 0 while none is set; an
 * adapter's own instance keeps the colour it was set up with.
 */
public final class ThemeSettings {

    public static int primaryColor;

    private int themeColor;

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }
}
