package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a gap around each item of a grid and draws a frame drawable behind the item in it.
 */
public class FrameItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable frame;
    private final int gap;

    public FrameItemDecoration(Context context, int frameRes, int gap) {
        // One drawable serves every item; its bounds are set again before each draw.
        this.frame = context.getResources().getDrawable(frameRes, context.getTheme());
        this.gap = gap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items are 2 × gap apart. With a gap of 8, items are 16 px apart and 8 px
        // from the edges.
        outRect.set(gap, gap, gap, gap);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            frame.setBounds(child.getLeft() - gap, child.getTop() - gap, child.getRight() + gap, child.getBottom() + gap);
            frame.draw(c);
        }
    }
}
