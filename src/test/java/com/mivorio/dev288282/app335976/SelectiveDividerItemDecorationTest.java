/*
 * Checks SelectiveDividerItemDecoration against a real, measured and laid-out RecyclerView of four
 * fixed-size rows whose holders all ask for a divider. One test calls getItemOffsets on single
 * children. The other adds the decoration, lays the list out so that the offsets open gaps, and
 * records what onDraw paints through a Canvas that keeps every drawRect call. Expected sizes come
 * from the material_padding dimension and the theme's list divider, so the checks follow the
 * resources rather than fixed pixel counts.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * Always true, so a row without a divider can only come from the decoration's own rule about
     * position.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        Holder(View v) { super(v); }
        public boolean showsDivider() { return true; }
    }

    /** A vertical list of four 10-pixel rows whose holders all ask for a divider. */
    private static RecyclerView fourRowList(Context context) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                // Each row is 100 pixels wide and 10 tall.
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(v);
            }
            public void onBindViewHolder(Holder holder, int position) { }
            public int getItemCount() { return 4; }
        });
        return list;
    }

    private static void layOut(RecyclerView list) {
        // The list has no children until it is measured and laid out. The 400-pixel height holds
        // all four 10-pixel rows plus their offsets, so getChildAt(3) exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
    }

    /** Items after the first reserve room for the divider and padding; the header row reserves none. */
    @Test
    public void offsetsFollowTheHoldersRule() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = fourRowList(context);
        // The decoration is not added to the list here, so the rows sit back to back and only the
        // values that getItemOffsets writes into each Rect are checked.
        layOut(list);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect header = new Rect();
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(3), list, null);
        assertEquals(new Rect(0, 0, 0, 0), header);
        // Row 1 gets double padding above its divider, while the last row gets single padding
        // above and below. For example, with padding 16 and a 2-pixel divider, row 1 has top 34,
        // and row 3 has top 18 and bottom 16.
        assertEquals(2 * padding, first.top - dividerHeight(context));
        assertEquals(padding, last.top - dividerHeight(context));
        assertEquals(padding, last.bottom);
    }

    /** Each line is painted in the gap that the offsets reserve before its item, not over the item. */
    @Test
    public void linesArePaintedInTheReservedGaps() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = fourRowList(context);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // The decoration is added before layOut, so the child positions include the offsets and
        // the gaps the lines belong in exist.
        list.addItemDecoration(decoration);
        layOut(list);
        final List<RectF> painted = new ArrayList<>();
        // Only drawRect(RectF, Paint) is overridden, so lines drawn any other way would not be
        // counted. Each rectangle is copied so that later changes to a reused RectF cannot alter
        // the record.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                painted.add(new RectF(rect));
            }
        };
        decoration.onDraw(canvas, list, null);
        // Four rows give three lines, because the header row gets none.
        assertEquals(3, painted.size());
        for (int i = 1; i < 4; i++) {
            RectF line = painted.get(i - 1);
            // Gap i runs from the bottom of row i-1 to the top of row i. Line i-1 must lie inside
            // that gap and have a positive height.
            float gapTop = list.getChildAt(i - 1).getBottom();
            float gapBottom = list.getChildAt(i).getTop();
            assertTrue("line " + line + " outside the gap " + gapTop + ".." + gapBottom,
                    line.height() > 0 && line.top >= gapTop && line.bottom <= gapBottom);
        }
    }

    private static int dividerHeight(Context context) {
        // Reads android.R.attr.listDivider from the context's theme; a missing drawable counts as
        // height 0.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int h = a.getDrawable(0) == null ? 0 : a.getDrawable(0).getIntrinsicHeight();
        // The TypedArray is recycled once the height has been read.
        a.recycle();
        return h;
    }
}
