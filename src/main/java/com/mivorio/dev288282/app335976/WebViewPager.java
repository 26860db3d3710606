/*
 * A ViewPager that changes only the test of whether a child can scroll.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of the RSS content screen: a swipe scrolls a page's ExtendedWebView while it can still
 * scroll that way, and turns the page once it cannot.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager asks this before it takes a drag; returning true leaves the drag to the child.
        if (v instanceof ExtendedWebView) {
            // A swipe to the right (dx > 0) scrolls the content towards its left end.
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        // Other views get ViewPager's default test, which also looks into the children under the
        // touch point.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
