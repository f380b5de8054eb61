/*
 * Spaces a grid's cells with getItemOffsets and paints those gaps with onDraw, using the same size
 * for both so the lines exactly fill the offsets.
 */
package com.torsano.visitor.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsano.visitor.R;

/**
 * 网格分割线：每格右边和下边各一条 space1 宽的线
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private int size;
    private Paint paint;

    public GridDividerDecoration(Context context) {
        size = context.getResources().getDimensionPixelSize(R.dimen.space1);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Requires a GridLayoutManager, otherwise the cast throws; it treats every item as one
        // span wide.
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildAdapterPosition(view);
        // With spanCount 3, positions 2, 5 and 8 give (p+1)%3 == 0, so the last column gets no
        // right gap; every cell gets a bottom gap.
        outRect.set(0, 0, (position + 1) % spanCount == 0 ? 0 : size, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The right strip runs size past the bottom so the corner where both lines meet is
            // filled.
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom() + size, paint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
        }
    }
}
