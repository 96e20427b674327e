package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one for each page of a ViewPager; the current page's dot is solid, the others
 * faded.
 */
public class DotsIndicator extends LinearLayout {
    private int selectedRes;
    private int unselectedRes;
    private ViewPager pager;

    /**
     * Only the constructor used when the view is inflated from a layout.
     */
    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setIndicators(int selectedRes, int unselectedRes) {
        this.selectedRes = selectedRes;
        this.unselectedRes = unselectedRes;
        update();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The dots are redrawn each time the pager settles on a new page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
            }
        });
        update();
    }

    private void update() {
        // Nothing is drawn until both the pager and its adapter are set.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        // 4 dp in pixels. At density 2 that is 8 px on each side, so 16 px between neighbouring
        // dots.
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        // Dots are only added here, never removed.
        while (getChildCount() < count) {
            ImageView dot = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            addView(dot, lp);
        }
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            boolean current = i == pager.getCurrentItem();
            dot.setImageResource(current ? selectedRes : unselectedRes);
            // The faded alpha is applied on top of the unselected drawable.
            dot.setAlpha(current ? 1f : 0.4f);
        }
    }
}
