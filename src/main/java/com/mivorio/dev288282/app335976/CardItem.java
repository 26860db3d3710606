/*
 * Holds everything ItemBindingUtils.bindCard needs to show one card, in package-private fields
 * that the Builder fills and bindCard reads directly. bind hands the card to bindingUtils, so an
 * adapter shows the item without knowing its fields. Unset fields keep Java defaults: null
 * references and zero ids, style, position and colour.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.text.DateFormat;
import java.util.Date;

/**
 * A card of a list: title, description, date, an image (with a smaller thumbnail loaded first)
 * and the handlers of taps and long presses. Made with its Builder.
 */
public final class CardItem implements ListItem {

    CharSequence title;
    String description;
    Date date;
    String image;
    /**
     * The image and the thumbnail each have their own signature and placeholder; the image
     * placeholder is also what bindCard shows when there is no image URL.
     */
    Key imageSignature;
    int imagePlaceholderId;
    String thumbnail;
    Key thumbnailSignature;
    int thumbnailPlaceholderId;
    String imageOptions;
    /**
     * Must be set whenever date is set, because bindCard formats the date with it without a null
     * check.
     */
    DateFormat dateFormat;
    int style;
    /**
     * Passed to Glide.with whenever the image URL is non-empty.
     */
    Context context;
    int position;
    /**
     * bindCard calls both handlers on every tap or long press without a null check, so both must
     * be set.
     */
    ItemLongClickHandler longClickHandler;
    ItemClickHandler clickHandler;
    /**
     * Used as the date's text colour; left at 0 it is fully transparent.
     */
    int accentColor;

    private CardItem() {
    }

    @Override
    public void bind(CardViewHolder holder, ItemBindingUtils bindingUtils) {
        bindingUtils.bindCard(holder, this);
    }

    /**
     * Fills one CardItem created up front; setters can be called in any order, and a later call
     * overwrites an earlier one.
     */
    public static final class Builder {

        private final CardItem item = new CardItem();

        public Builder setTitle(CharSequence title) {
            item.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            item.description = description;
            return this;
        }

        public Builder setDate(Date date) {
            item.date = date;
            return this;
        }

        /** The main image's URL (null for none), its Glide signature and its placeholder. */
        public Builder setImage(String url, Key signature, int placeholderId) {
            item.image = url;
            item.imageSignature = signature;
            item.imagePlaceholderId = placeholderId;
            return this;
        }

        /** The thumbnail's URL (null for none), its Glide signature and its placeholder. */
        public Builder setThumbnail(String url, Key signature, int placeholderId) {
            item.thumbnail = url;
            item.thumbnailSignature = signature;
            item.thumbnailPlaceholderId = placeholderId;
            return this;
        }

        public Builder setImageOptions(String imageOptions) {
            item.imageOptions = imageOptions;
            return this;
        }

        public Builder setDateFormat(DateFormat dateFormat) {
            item.dateFormat = dateFormat;
            return this;
        }

        public Builder setStyle(int style) {
            item.style = style;
            return this;
        }

        public Builder setContext(Context context) {
            item.context = context;
            return this;
        }

        public Builder setPosition(int position) {
            item.position = position;
            return this;
        }

        public Builder setOnLongClickHandler(ItemLongClickHandler handler) {
            item.longClickHandler = handler;
            return this;
        }

        public Builder setOnClickHandler(ItemClickHandler handler) {
            item.clickHandler = handler;
            return this;
        }

        public Builder setAccentColor(int accentColor) {
            item.accentColor = accentColor;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build still change a
         * card already handed out; use one Builder per card.
         */
        public CardItem build() {
            return item;
        }
    }
}
