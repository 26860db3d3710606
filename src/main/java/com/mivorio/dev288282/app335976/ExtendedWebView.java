package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Returns whether the view can still scroll horizontally in the given direction
     * (negative means towards the left end, otherwise towards the right end).
     */
    public final boolean canScrollInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Content no wider than the view leaves a range of zero, so neither direction can scroll.
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // The last pixel counts as the end. With a range of 500, an offset of 499 returns
            // false.
            return offset < range - 1;
        }
    }

}
