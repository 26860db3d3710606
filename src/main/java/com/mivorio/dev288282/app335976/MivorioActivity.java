/*
 * Fixes the order in which a screen sets its layout, toolbar, status-bar colour, analytics and
 * delayed ad loading across the lifecycle. onCreate asks the subclass for its layout before it
 * looks up the toolbar, and only then sets the up arrow from isParentReachable(). onPostCreate
 * reads theme colours and reports them through onToolbarSwatchReady. onStart logs a view event,
 * while onResume and onPause post and withdraw one delayed call to onDelayedAdLoad. Up navigation
 * either finishes the screen or opens the first parent that the manifest declares.
 */
package com.mivorio.dev288282.app335976;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate sets the screen's layout through setContentView(); when the
 * screen has its toolbar (isToolbarEnabled()), the layout's R.id.toolbar becomes the support action
 * bar, so the activity's theme must have no action bar of its own (AppTheme.NoActionBar). The
 * toolbar's up arrow shows when the screen's parent is reachable and leads to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after onResume the screen's onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created with the activity on the main thread, so it posts to the main looper and
     * onDelayedAdLoad runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * One shared Runnable instance, so onPause can remove exactly what onResume posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached by navigating up. Screens keep one in a
     * static field and ask it from isParentReachable().
     */
    public static class ParentChecker {

        /**
         * True when navigationStyle is the app's navigation style (R.string.navigation_style) and
         * one of the activity's parent classes is an activity declared in the manifest.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // Both conditions must hold. A navigation style other than the app's own gives false
            // before the manifest is checked.
            return navigationStyle.equals(activity.getString(R.string.navigation_style))
                    && activity.findParentClassName() != null;
        }
    }

    /** Sets the screen's layout, by calling setContentView(int). */
    protected abstract void setContentView();

    /** Class names of the screens this one navigates up to, the first one declared wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides whether onCreate turns on the action bar's up arrow.
     */
    protected abstract boolean isParentReachable();

    /** A detail screen goes up by closing itself, back to the list that opened it. */
    protected abstract boolean isDetailActivity();

    /**
     * When true, the layout must contain a Toolbar with id R.id.toolbar, which is looked up after
     * setContentView().
     */
    protected abstract boolean isToolbarEnabled();

    /** The category of the screen's analytics events. */
    protected abstract String getActivityTypeForAnalytics();

    /** The label of the screen's analytics events. */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when this base colours the status bar with the theme's colorPrimaryDark; a screen that
     * colours its window itself returns false.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Called once the screen is created, with the toolbar's colour (the theme's colorPrimary) and
     * the text colour of the toolbar theme (R.attr.toolbar_theme), -1 when the theme sets none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a second after the screen resumes, so the screen can load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // Null when the screen has no toolbar and the theme has no action bar. In that case no up
        // arrow is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
        }
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // resolveAttr gives 0 when the theme sets no toolbar theme. The text colour is then
        // reported as -1 and is not read from a themed context.
        int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), textColor);
    }

    /**
     * Reads one colour attribute from the activity theme and returns -1 when the theme does not
     * define it. The TypedArray is recycled because these arrays are pooled.
     */
    private int getThemeColor(int attr) {
        TypedArray a = obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a fresh call one second later. If the screen pauses sooner,
        // onPause cancels it, so ads load only on screens that stay visible for the whole delay.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super, so a pending call never reaches a paused screen. Without this,
        // repeated resumes could queue several calls.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Screens call this from onCreateOptionsMenu(Menu) after adding their items; the menu shows
     * when showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Lets the base class do its own menu setup. The showMenu flag alone decides whether the
        // menu is visible.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * The toolbar's up arrow closes a detail screen, and otherwise opens the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                // Finishing returns to the screen below in the back stack, so no new parent is
                // created.
                finish();
                return true;
            }
            String parent = findParentClassName();
            if (parent != null) {
                // CLEAR_TOP reuses a parent instance already in the task and drops the screens
                // above it. This screen is then finished so it is not left behind.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items fall through to the default handling, and so does the up arrow when no
        // parent is declared.
        return super.onOptionsItemSelected(item);
    }

    /** The first name in getParentClassNamesArray() that the manifest declares, or null. */
    String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            // resolveActivityInfo returns null for a class the manifest does not declare, so
            // undeclared names are skipped in order. For example, with names {A, B} where only B
            // is declared, B is returned.
            if (new Intent().setClassName(this, name).resolveActivityInfo(getPackageManager(), 0) != null) {
                return name;
            }
        }
        return null;
    }
}
