/*
 * Fills a recycled CardViewHolder from a CardItem. Every view, image and listener is set again on
 * each bind, because the holder may still show an earlier row.
 */
package com.mivorio.dev288282.app335976;

import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Shows a card's item in its views: texts (a missing description or date hides its view), the
 * image through Glide, and the tap and long-press handlers.
 */
public class ItemBindingUtils {

    public void bindCard(final CardViewHolder holder, final CardItem card) {
        holder.title.setText(card.title);
        setText(holder.description, card.description);
        // A null date hides the date view; any other date needs the card's dateFormat.
        setText(holder.date, card.date != null ? card.dateFormat.format(card.date) : null);
        holder.date.setTextColor(card.accentColor);

        // An empty URL counts as no image. The thumbnail is loaded only along with a main image,
        // and Glide shows it until the full image arrives.
        if (card.image != null && !card.image.equals("")) {
            DrawableRequestBuilder<String> request = Glide.with(card.context).load(card.image)
                    .signature(card.imageSignature).placeholder(card.imagePlaceholderId);
            if (card.thumbnail != null && !card.thumbnail.equals("")) {
                request = request.thumbnail(Glide.with(card.context).load(card.thumbnail)
                        .signature(card.thumbnailSignature).placeholder(card.thumbnailPlaceholderId));
            }
            request.into(holder.image);
        } else {
            // Cancels any load still aimed at this recycled view, so an earlier row's image cannot
            // arrive after the placeholder is set.
            Glide.clear(holder.image);
            holder.image.setImageResource(card.imagePlaceholderId);
        }

        // The new listeners capture this card and holder and replace those of the holder's earlier
        // row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card.clickHandler.onItemClick(view, holder);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return card.longClickHandler.onItemLongClick(holder);
            }
        });
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so the card's layout closes up around a missing text.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
