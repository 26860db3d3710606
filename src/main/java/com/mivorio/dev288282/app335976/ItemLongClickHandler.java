/*
 * The returned value goes back to the view's long-click listener; true marks the press as used.
 */
package com.mivorio.dev288282.app335976;

/** Told when a card is long-pressed; returns whether it handled the press. */
public interface ItemLongClickHandler {
    boolean onItemLongClick(CardViewHolder holder);
}
