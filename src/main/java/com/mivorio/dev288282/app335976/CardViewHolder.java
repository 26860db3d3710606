/*
 * Looks up the card's four views by id once per inflated layout, so each bind reuses them instead
 * of searching the tree; the layout named by ListLayout.layoutId must contain these ids with these
 * view types.
 */
package com.mivorio.dev288282.app335976;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a card: its image, title, description and date.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    final ImageView image;
    final TextView title;
    final TextView description;
    final TextView date;

    public CardViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        date = itemView.findViewById(R.id.date);
    }
}
