/*
 * A WebView subclass with the two constructors needed to create it in code and to inflate it from
 * layout XML. It adds no behaviour of its own.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the RSS content pages show an item in (through ExtendedWebView).
 */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    /**
     * Used when the view is declared in a layout file.
     */
    public NestedScrollWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
