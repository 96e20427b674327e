package net.bradalin.android.foundation.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sizes the app's own views take. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    @Test
    public void aCircleTakesTheSmallerSide() {
        CircularImageView v = new CircularImageView(RuntimeEnvironment.getApplication());
        // Offered 100x200 exactly, the circle measures at the smaller side: 100x100.
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }

    /**
     * Native graphics lays text out with real font metrics, so the line wraps across several
     * lines.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void expandingGrowsToTheWrappedHeight() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("A line long enough to wrap several times in a narrow parent.");
        parent.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The width is fixed at 120 and the height is left unbounded, so the text takes its full
        // wrapped height.
        parent.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        parent.layout(0, 0, 120, parent.getMeasuredHeight());
        int wrapped = text.getHeight();
        // Hidden as before an expand; the target must still be the height the text had when shown.
        text.setVisibility(View.GONE);
        assertEquals(wrapped, new Expander.VExpandAnimation(text).targetHeight);
    }
}
