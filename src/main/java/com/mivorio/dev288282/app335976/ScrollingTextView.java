package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that marquee text
 * keeps scrolling even when the view does not hold the focus.
 */
public class ScrollingTextView extends TextView {

    /** create ScrollingTextView from coded instantiation */
    public ScrollingTextView(Context context) {
        super(context);
    }

    /** create ScrollingTextView from xml tag */
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** create ScrollingTextView from xml tag with style applied */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView runs a marquee only while it is selected or focused, so always reporting focus
     * keeps the marquee scrolling when focus is elsewhere.
     */
    @Override
    public boolean isFocused() {

        // always return "true"
        return true;
    }

    // Focus loss is ignored so the marquee keeps running.
    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Losing window focus is also ignored, so a dialog or another window does not stop the
     * marquee. Focus gains still reach TextView.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
