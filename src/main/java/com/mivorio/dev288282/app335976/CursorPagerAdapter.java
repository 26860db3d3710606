/*
 * Feeds a ViewPager from a Cursor: getCount is the row count, getItem moves the cursor to the
 * page's row before createFragment reads it, and swapCursor makes the pager rebuild its pages.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over the rows of a Cursor: page N is the fragment createFragment makes from row N.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /** The page for the row the cursor is on. */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of cursor (null for none); the old cursor is left open for its owner. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // createFragment must read what it needs from the row at once, because the next getItem
        // moves the same cursor.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no existing page keeps its place, so after swapCursor every page is
        // recreated from the new rows.
        return POSITION_NONE;
    }
}
