/*
 * Calls a listener when the user drags down by more than 128 dp in a gesture that began while the
 * first item was the first visible one. Touch events still pass to ListView, so scrolling works as
 * usual. The refreshing flag stops repeat calls and stays set until the caller clears it with
 * setRefreshing(false).
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;

public class RefreshingListView extends ListView {
    final float DP_THRESHOLD = 128;

    public interface OnRefreshListener {
        void onRefresh();
    }

    float startY, threshold;
    boolean canStartRefresh = false;

    boolean refreshing = false;
    OnRefreshListener listener = null;

    public RefreshingListView(Context context) {
        super(context);
        init();
    }

    public RefreshingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the dp threshold to pixels; e.g. 128 dp on a density-2.0 screen is 256 px.
        threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP_THRESHOLD, metrics);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startY = y;
            // Checked once per gesture at touch-down; scrolling later in the gesture does not
            // change it.
            canStartRefresh = getFirstVisiblePosition() == 0;
            break;

        case MotionEvent.ACTION_MOVE:
            if (y - startY > threshold && canStartRefresh && !refreshing) {
                refreshing = true;

                if (listener != null) {
                    listener.onRefresh();
                }
            }
            break;
        }

        return super.onTouchEvent(ev);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }
}
