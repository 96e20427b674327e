/*
 * Makes an image view square, taking one side of the size ImageView would measure. setFixAlong
 * chooses which side is used, getDesiredDimension applies that rule, and onMeasure applies it
 * after the normal measure. Subclasses can apply the same rule to other sizes.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public static enum FixAlong {
        WIDTH, HEIGHT, LARGER, SMALLER
    }

    protected FixAlong fixAlong = FixAlong.WIDTH;

    public SquareImageView(Context context) {
        super(context);

    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFixAlong(FixAlong f) {
        // Only a real change triggers a new measure and draw.
        if (f != fixAlong) {
            fixAlong = f;

            requestLayout();
            invalidate();
        }
    }

    /**
     * E.g. w=300 and h=200 give 300 for WIDTH and LARGER and 200 for HEIGHT and SMALLER; when w
     * equals h every mode gives that side.
     */
    protected int getDesiredDimension(int w, int h) {
        int d = h;

        if (fixAlong == FixAlong.HEIGHT) {
            // height is already the desired dimension
        } else if (fixAlong == FixAlong.WIDTH) {
            d = w;
        } else if (w >= h && fixAlong == FixAlong.LARGER) {
            d = w;
        } else if (w < h && fixAlong == FixAlong.SMALLER) {
            d = w;
        }

        return d;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first so its result can be squared.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int d = getDesiredDimension(w, h);

        setMeasuredDimension(d, d);
    }
}
