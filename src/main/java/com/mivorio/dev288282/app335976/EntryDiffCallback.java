/*
 * Lets DiffUtil match rows of an old and a new entry cursor: rows are the same item when their _id
 * values match, and they need no redraw when every shown column holds equal text. Each call moves
 * both cursors, so both must stay open and untouched elsewhere while the diff runs.
 */
package com.mivorio.dev288282.app335976;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

/**
 * Compares the rows of two RSS entry cursors: the same entry has the same _id, and it looks the
 * same while the columns a card shows are equal.
 */
public final class EntryDiffCallback extends DiffUtil.Callback {

    /**
     * Every column a card shows must be listed, or a change to it would not redraw the card; each
     * one must exist in both cursors, or getColumnIndexOrThrow throws.
     */
    private static final String[] SHOWN_COLUMNS = {"title", "summary", "pubdate", "thumb", "media_link"};

    private final Cursor oldCursor;
    private final Cursor newCursor;
    private final int oldSize;
    private final int newSize;

    public EntryDiffCallback(Cursor oldCursor, Cursor newCursor, int oldSize, int newSize) {
        this.oldCursor = oldCursor;
        this.newCursor = newCursor;
        this.oldSize = oldSize;
        this.newSize = newSize;
    }

    @Override
    public int getOldListSize() {
        return oldSize;
    }

    @Override
    public int getNewListSize() {
        return newSize;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        oldCursor.moveToPosition(oldPosition);
        newCursor.moveToPosition(newPosition);
        return oldCursor.getLong(oldCursor.getColumnIndexOrThrow("_id"))
                == newCursor.getLong(newCursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        oldCursor.moveToPosition(oldPosition);
        newCursor.moveToPosition(newPosition);
        for (String column : SHOWN_COLUMNS) {
            String oldValue = oldCursor.getString(oldCursor.getColumnIndexOrThrow(column));
            String newValue = newCursor.getString(newCursor.getColumnIndexOrThrow(column));
            // Null equals only null, so a value that becomes null, or stops being null, counts as
            // a change.
            if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                return false;
            }
        }
        return true;
    }
}
