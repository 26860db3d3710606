/*
 * Turns each row of an RSS entries Cursor into a CardItem for the card list. buildItem reads the
 * image, title, summary and pubdate columns, then fills a CardItem.Builder with them and with the
 * inherited display settings. calculateDiff compares old and new cursors with EntryDiffCallback. A
 * click or long click is mapped back to its adapter position and cursor row, then handed to the
 * listener given to the constructor.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.util.DiffUtil;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.EmptySignature;

import java.util.Date;

/**
 * Builds list cards from the rows of an RSS entries Cursor.
 */
public final class RssListAdapter extends CursorCardAdapter implements ItemLongClickHandler, ItemClickHandler {

    /**
     * Accent colour from the theme's colorPrimary, used only when ThemeSettings.primaryColor is 0.
     */
    private int  primaryColor;

    /**
     * Placeholder drawable for both the main image and the thumbnail.
     */
    private int  defaultIcon;

    protected boolean expanded;
    protected boolean useMediaLink;      // Load the media link (and thumb) images at all
    protected boolean useThumbnails;     // Prefer the media link over the thumb as the main image

    /**
     * Shared by all instances.
     */
    protected static ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Shared by every instance: each img tag in a title becomes a transparent drawable, so parsing
     * a title never fetches an image.
     */
    static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // Images inside titles are replaced by a transparent drawable
            return transparentDrawable;
        }
    };

    /**
     * Receives the cursor returned by getCursorAt for the pressed card, along with its adapter
     * position.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(Cursor item, int position);
    }
    private OnItemLongClickListener itemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(Cursor item, int position);
    }
    private OnItemClickListener itemClickListener;

    /**
     * The context is used here only to resolve the fallback accent colour.
     */
    public RssListAdapter(Context context, OnItemClickListener itemClickListener,
                          OnItemLongClickListener itemLongClickListener,
                          boolean useMediaLink, String primaryColorThemeKey) {

        super(new ListLayout(R.layout.list_square_title_desc_date_01), primaryColorThemeKey);

        diffEnabled = true;

        themeState.setThemeColor(ThemeSettings.primaryColor);

        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.useMediaLink = useMediaLink;
        expanded = false;

        // The attribute is resolved once here, so a later theme change does not update this
        // fallback.
        primaryColor = android.support.v4.content.ContextCompat.getColor(context, ThemeUtils.resolveAttr(context, R.attr.colorPrimary));

        defaultIcon = R.drawable.ic_rss_feed_black_48dp;
    }

    // Get a valid key for Glide to use
    private static Key buildGlideKey(String key) {

        // An entry's image cache key comes from its pubdate string. Entries with a null or empty
        // pubdate all fall back to the shared empty signature.
        if (key != null && !key.equals("")) {
            // Stable cache key built from the given string
            return new com.bumptech.glide.signature.StringSignature(key);

        } else {
            // No string to build a key from: use the empty signature
            return EmptySignature.obtain();
        }
    }

    @Override
    protected final DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldSize, int newSize) {

        // Passing false turns off move detection, so a reordered row is reported as a removal plus
        // an insertion.
        return DiffUtil.calculateDiff(new EntryDiffCallback(oldCursor, newCursor, oldSize, newSize) , false);
    }

    /**
     * Returns null when no cursor is given; otherwise it reads the current row.
     */
    @Override
    public ListItem buildItem(Context context, Cursor cursor, int position) {

        // When we have valid data, assemble the card for this item
        if (cursor != null) {
            // Determine which image(s) we should use
            String thumb = null;
            String mainImg = null;
            int placeholderId = defaultIcon;
            int mainPlaceholderId = defaultIcon;

            // With useMediaLink false, both thumb and mainImg stay null and only the placeholder
            // ids are set.
            if (useMediaLink) {
                thumb = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));

                // With useThumbnails false, the main image is always the "thumb" column. With it
                // true and media_link "a.jpg", both images are "a.jpg". With it true and
                // media_link empty, the code falls back to "thumb".
                if (!useThumbnails || thumb == null || thumb.equals("")) {
                    mainImg = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                } else {
                    mainImg = thumb;
                }
            }

            Spanned title = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title")), imageGetter, null);
            String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (summary != null) {
                // Dropping a summary that repeats the title text (as plain text after HTML
                // parsing) or is empty stops the card showing the same text twice.
                if (summary.equals(title.toString()) || summary.equals("")) {
                    summary = null;
                } else {
                    // Strip leading whitespace
                    summary = summary.replaceAll("^\\s+", "");
                }
            }
            Date date = null;
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // The date is parsed only when a pubdate string is present, otherwise it stays null.
            if (pubDate != null && !pubDate.equals("")) {
                date = DateUtils.parseDate(pubDate);
            }

            return new CardItem.Builder()
                    .setTitle(title)
                    .setDescription(summary)
                    .setDate(date)
                    .setImage(mainImg, buildGlideKey(pubDate), mainPlaceholderId)
                    .setThumbnail(thumb, buildGlideKey(pubDate), placeholderId)
                    .setImageOptions(imageOptions)
                    .setDateFormat(dateFormat)
                    .setStyle(cardConfig.style)
                    .setContext(context)
                    .setPosition(position)
                    .setOnLongClickHandler(this)
                    .setOnClickHandler(this)
                    .setAccentColor(ThemeSettings.primaryColor != 0 ? ThemeSettings.primaryColor : primaryColor)
                    .build();
        }

        return null;
    }

    @Override
    public boolean onItemLongClick(CardViewHolder holder) {

        int position = holder.getAdapterPosition();
        Cursor item = getCursorAt(position);

        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(item, position);
            // The return value tells the caller whether a listener took the long click; with none
            // set, false is returned.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(View view, CardViewHolder holder) {

        int position = holder.getAdapterPosition();
        Cursor item = getCursorAt(position);

        // With no listener set, the click is ignored.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item, position);
        }
    }
}
