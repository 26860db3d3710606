/*
 * Lets an adapter show rows without knowing their fields: each item passes itself to the matching
 * ItemBindingUtils method.
 */
package com.mivorio.dev288282.app335976;

/**
 * An item of a card list, as a CursorCardAdapter builds it from a row: it shows itself in a card.
 */
public interface ListItem {
    void bind(CardViewHolder holder, ItemBindingUtils bindingUtils);
}
