/*
 * Adds spacing and draws divider lines between the children of a linear RecyclerView. Both
 * getItemOffsets and onDraw ask shouldDrawDivider about each child. It checks the child's view
 * holder through DividerAware, and holders that don't implement it get defaultVisible.
 * getItemOffsets reserves room before a child for the divider plus basePadding, and onDraw paints
 * the divider at the end of that gap, right next to the child. The item at position minPos and the
 * last item also get edgeOffset of extra space at their outer end. The drawable, orientation and
 * paddings are fixed in the constructor.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws list dividers only before items whose view holders ask for one, with material
 * padding around them. No divider is drawn before the first child.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide, item by item, whether a divider comes before them.
     */
    public interface DividerAware {

        boolean showsDivider();

    }

    /**
     * Fallback for holders that are not DividerAware; it keeps Java's default of false unless it
     * is assigned.
     */
    private boolean defaultVisible;
    private Drawable divider;
    private int orientation;
    /**
     * When true, the leading edge offset goes to position 1 instead of 0, so position 0 (a header)
     * gets none; the constructor sets it to true.
     */
    private boolean hasHeader;
    /**
     * Space added before each divider on top of the divider's own thickness, read from
     * R.dimen.material_padding.
     */
    private int basePadding;
    /**
     * Extra space at the leading end of the item at minPos and at the trailing end of the last
     * item; it starts equal to basePadding.
     */
    private int edgeOffset;

    /**
     * orientation must be LinearLayoutManager.HORIZONTAL or VERTICAL, or this
     * throws IllegalArgumentException. The divider drawable is the theme's android:listDivider.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme's listDivider is read before the orientation is checked, and the TypedArray is
        // recycled as soon as the drawable has been taken from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = basePadding;
    }

    private boolean shouldDrawDivider(View v, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
        return holder instanceof DividerAware ? ((DividerAware)holder).showsDivider() : defaultVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int parentPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int anchorTopOffset = 0;
        int anchorBottomOffset = 0;

        // Only one edge can apply to an item: with a header and 2 items, position 1 is both minPos
        // and the last item, so it gets only the leading offset. With 10 items, position 1 gets
        // edgeOffset before it and position 9 after it.
        int minPos = hasHeader ? 1 : 0;
        if (parentPosition == minPos) {
            anchorTopOffset = edgeOffset;
        } else if (parentPosition == parent.getAdapter().getItemCount() - 1) {
            anchorBottomOffset = edgeOffset;
        }

        // Position 0 never gets a divider. With one, the leading gap is divider size + basePadding
        // + any edge offset: a 2 px divider with 16 px padding at position 1 gives 2 + 16 + 16 =
        // 34 px on top.
        if (parentPosition > 0 && shouldDrawDivider(view, parent)) {
            anchorTopOffset += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + anchorTopOffset, 0, anchorBottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + anchorTopOffset, 0, anchorBottomOffset, 0);
            }
        } else {
            // Without a divider only the edge offsets apply, so middle items get no extra space.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, anchorTopOffset, 0, anchorBottomOffset);
            } else {
                outRect.set(anchorTopOffset, 0, anchorBottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical dividers span the parent's width inside its left and right padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicHeight();
            // Index 1 skips the first attached child, so no line is drawn before the first
            // laid-out view even if its holder asks for one.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line ends at the child's top edge less its top margin. It follows
                    // translationY, so it moves with item animations, and the 0.5f rounds a
                    // non-negative translation to the nearest pixel.
                    final int bottom = (int) (0.5f + child.getTranslationY()) + child.getTop() - params.topMargin;
                    // The line fills the size pixels just before the child's edge, so the
                    // basePadding part of the gap lies outside it. Example: a top of 200, no
                    // margin and a 2 px divider give bounds from 198 to 200.
                    final int top = bottom - size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its top and bottom padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // This is the horizontal form of the same placement. The right edge follows
                    // translationX and subtracts the left margin.
                    final int right = (int) (0.5f + child.getTranslationX()) + child.getLeft() - params.leftMargin;
                    // Example: a child at left 300 with a 4 px left margin and a 2 px divider gets
                    // a line from x 294 to 296.
                    final int left = right - size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
