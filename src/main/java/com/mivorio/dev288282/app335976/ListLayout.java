/*
 * Holds a card's layout resource, which is fixed when the object is built, and a style that can be
 * changed later.
 */
package com.mivorio.dev288282.app335976;

/**
 * How a card list lays out each card: the card's layout resource and its style.
 */
public final class ListLayout {

    public final int layoutId;
    public int style;

    public ListLayout(int layoutId) {
        this.layoutId = layoutId;
    }
}
