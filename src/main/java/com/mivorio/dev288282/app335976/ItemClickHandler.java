/*
 * Gets the tapped view and its holder, from which the row's position can be read.
 */
package com.mivorio.dev288282.app335976;

import android.view.View;

/** Told when a card is tapped. */
public interface ItemClickHandler {
    void onItemClick(View view, CardViewHolder holder);
}
