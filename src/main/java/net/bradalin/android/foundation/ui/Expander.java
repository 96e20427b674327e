/*
 * Animates views open and shut by driving their layout height between zero and their measured
 * content height. The expand and collapse methods and the VExpandAnimation and VCollapseAnimation
 * classes act on one view, while ToggleViewAnimation acts on a container that holds one child at a
 * time. That container animation can close it, open it, or close it, swap in a new child and
 * reopen. Every frame rewrites LayoutParams.height and requests layout. Opening ends at
 * WRAP_CONTENT so later content changes still resize the view, and closing ends with the view set
 * to GONE.
 */
package net.bradalin.android.foundation.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Expander {
    private static final String TAG = Expander.class.getName();

    private Expander() {
        // prevent instance construction
    }

    /**
     * Only GONE counts as hidden, so an INVISIBLE view is collapsed rather than expanded.
     */
    public static void toggle(View v, int duration) {
        if (v.getVisibility() == View.GONE) {
            Expander.expand(v, duration);
        } else {
            Expander.collapse(v, duration);
        }
    }

    /**
     * The constructor of the animation already changes the container's children, height and
     * visibility, before the first frame runs.
     */
    public static void toggle(ViewGroup vg, View v, int duration) {
        Animation a = new ToggleViewAnimation(vg, v);
        a.setDuration(duration);

        vg.startAnimation(a);
    }

    public static void toggle(ViewGroup vg, View v, int duration,
            Animation.AnimationListener l) {
        Animation a = new ToggleViewAnimation(vg, v);
        a.setAnimationListener(l);
        a.setDuration(duration);

        vg.startAnimation(a);
    }

    public static void expand(final View v, int duration) {
        // Measures at the parent's exact width with unbounded height to get the full content
        // height, so the view must already have a parent.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height is zeroed before the view becomes visible, so the first frame starts closed
        // instead of showing the view at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // E.g. targetHeight 200 at time 0.5 gives 100; from 0.99 on the height becomes
                // WRAP_CONTENT rather than a fixed size.
                v.getLayoutParams().height =
                        interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }

    public static void collapse(final View v, int duration) {
        // Uses the last measured height, so the view needs to have been laid out; at time 0.25 a
        // 200-pixel view is 150 high.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime >= 0.99) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height =
                            initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * Chooses its mode once, at construction: a hidden container means OPEN, a visible one whose
     * first child is v means CLOSE, and anything else means CLOSE_AND_OPEN.
     */
    private static class ToggleViewAnimation extends Animation {
        private static final int CLOSE = 0;
        private static final int OPEN = 1;
        private static final int CLOSE_AND_OPEN = 2;

        ViewGroup vg;
        View v;
        int initialHeight;
        int what;
        /**
         * Set only for CLOSE_AND_OPEN, so the children are swapped on a single frame in the second
         * half.
         */
        boolean replace;

        public ToggleViewAnimation(ViewGroup vg, View v) {
            this.vg = vg;
            this.v = v;

            if (vg.getVisibility() == View.VISIBLE) {
                if (vg.getChildCount() == 0 || vg.getChildAt(0) != v) {
                    this.what = CLOSE_AND_OPEN;
                    this.replace = true;
                } else {
                    this.what = CLOSE;
                }
                initialHeight = vg.getMeasuredHeight();
            } else {
                this.what = OPEN;
                // When opening, the container is made to hold v alone before it is measured.
                if (vg.getChildCount() == 0 || vg.getChildAt(0) != v) {
                    vg.removeAllViews();
                    vg.addView(v);
                }

                vg.measure(
                        View.MeasureSpec.makeMeasureSpec(((View) vg.getParent()).getWidth(),
                                View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                initialHeight = vg.getMeasuredHeight();
                vg.getLayoutParams().height = 0;
                vg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (OPEN == what) {
                vg.getLayoutParams().height =
                        interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : (int) (initialHeight * interpolatedTime);
                vg.requestLayout();
            } else if (CLOSE == what) {
                if (interpolatedTime >= 0.99) {
                    vg.setVisibility(View.GONE);
                } else {
                    vg.getLayoutParams().height =
                            initialHeight - (int) (initialHeight * interpolatedTime);
                    vg.requestLayout();
                }
            } else {
                // The first half shrinks at double speed: with initialHeight 200, time 0.25 gives
                // 100 and time 0.5 reaches zero.
                if (interpolatedTime < 0.5) {
                    vg.getLayoutParams().height =
                            initialHeight - (int) (initialHeight * 2 * interpolatedTime);
                    vg.requestLayout();
                } else {
                    // On the first frame past the midpoint, v replaces the old children and
                    // initialHeight becomes the new content height, measured at the container's
                    // current width.
                    if (replace) {
                        vg.removeAllViews();
                        vg.addView(v);
                        vg.measure(
                                View.MeasureSpec.makeMeasureSpec(vg.getWidth(),
                                        View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        initialHeight = vg.getMeasuredHeight();
                        replace = false;
                    }
                    // The second half grows from zero: time 0.75 gives half of the new height, and
                    // from 0.99 on the height is WRAP_CONTENT.
                    vg.getLayoutParams().height =
                            interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT
                                    : (int) (initialHeight * 2 * (interpolatedTime - 0.5));
                    vg.requestLayout();
                }
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class VCollapseAnimation extends Animation {
        View v;
        int initialHeight;

        /**
         * The height is captured here, so build this animation after the view has been laid out.
         */
        public VCollapseAnimation(View v) {
            this.v = v;
            initialHeight = v.getMeasuredHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (interpolatedTime >= 0.99) {
                v.setVisibility(View.GONE);
            } else {
                v.getLayoutParams().height =
                        initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class VExpandAnimation extends Animation {
        View v;
        int targetHeight;

        /**
         * Construction already measures the view, sets its height to 1 pixel and makes it visible,
         * so create it just before starting it.
         */
        public VExpandAnimation(View v) {
            this.v = v;
            v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = v.getMeasuredHeight();
            v.getLayoutParams().height = 1;
            v.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            v.getLayoutParams().height =
                    interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
            v.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
