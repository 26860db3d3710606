/*
 * Sets up a screen's grid list after the base class has set the layout, and forwards cursors to
 * the adapter. onCreate builds the grid, creates the adapter and gives it the binding helper
 * before attaching it. swapCursor then replaces the rows shown.
 */
package com.mivorio.dev288282.app335976;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen over MivorioActivity whose layout holds a card list, R.id.recycler: the screen's
 * adapter (createAdapter, a CursorCardAdapter) shows the cursor handed to swapCursor in a grid of
 * getLayoutColumns() columns, binding each card through getItemBindingUtils().
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private CursorCardAdapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    // How the screen would size and decorate its grid; this base lays out getLayoutColumns()
    // columns and reads none of the others.
    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutStyle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // MivorioActivity.onCreate runs first and sets the layout; R.id.recycler can only be found
        // after that.
        super.onCreate(savedInstanceState);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        // createAdapter must return a CursorCardAdapter, or this cast throws ClassCastException.
        adapter = (CursorCardAdapter) createAdapter();
        // Assigned before the adapter is attached, so the helper is in place before the list first
        // binds cards.
        adapter.bindingUtils = getItemBindingUtils();
        recycler.setAdapter(adapter);
    }

    /** Shows the rows of cursor in the list (null for none). */
    protected void swapCursor(Cursor cursor) {
        // Valid only after onCreate; before that, adapter is null.
        adapter.swapCursor(cursor);
    }
}
