/*
 * Backs a RecyclerView with a Cursor: the item count is the row count, and each bind moves the one
 * shared cursor to the row, asks the subclass for a ListItem and lets that item fill the holder
 * through bindingUtils. Subclasses supply buildItem and, for animated updates, calculateDiff.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.text.DateFormat;

/**
 * A card list over a Cursor: each row becomes a ListItem (buildItem) shown in a card of
 * cardConfig's layout through bindingUtils. A new cursor redraws only the changed rows while
 * diffEnabled is set (calculateDiff), and all of them otherwise.
 */
public abstract class CursorCardAdapter extends RecyclerView.Adapter<CardViewHolder> {

    protected final ListLayout cardConfig;
    protected final String imageOptions;
    protected final ThemeSettings themeState = new ThemeSettings();
    protected final DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * False by default, so every swap redraws all rows until a subclass sets it.
     */
    protected boolean diffEnabled;
    /**
     * Not set here; it must be assigned before the first bind, because it is passed straight to
     * the item's bind.
     */
    ItemBindingUtils bindingUtils;
    private Cursor cursor;

    public CursorCardAdapter(ListLayout cardConfig, String imageOptions) {
        this.cardConfig = cardConfig;
        this.imageOptions = imageOptions;
    }

    public abstract ListItem buildItem(Context context, Cursor cursor, int position);

    protected abstract DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldSize, int newSize);

    /** The cursor, moved to the row at position. */
    public Cursor getCursorAt(int position) {
        // Moves the one cursor that every caller shares, so any position set earlier is lost; a
        // position outside 0..count-1 leaves it before the first or after the last row.
        cursor.moveToPosition(position);
        return cursor;
    }

    /** Shows the rows of newCursor (null for none); the old cursor is left open for its owner. */
    public void swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // The diff reads both cursors at once, so the old one must still be open here; when either
        // side is null there is nothing to compare and a full refresh is used.
        if (diffEnabled && oldCursor != null && newCursor != null) {
            calculateDiff(oldCursor, newCursor, oldCursor.getCount(), newCursor.getCount()).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as empty, so the list can be shown before any data arrives.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(cardConfig.layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Builds a new item on every bind from the holder's own context, so nothing is kept
        // between rows.
        buildItem(holder.itemView.getContext(), getCursorAt(position), position).bind(holder, bindingUtils);
    }
}
