/*
 * Lets a list row slide sideways to uncover the areas beyond its edges. Both margins start at
 * minus the menu button width W, so the row is 2W wider than the list and W of it lies past each
 * edge; sliding shifts both margins in step within -2W to 0. scrollLeftRight follows the finger,
 * slideRight, slideLeft and slideNeutral animate to a rest state, and finishSwipe picks one of
 * these from how far a drag got. Each move cancels any running animation first, so only one writer
 * of the margins is active at a time.
 */
package net.bradalin.android.app.browser.files;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.app.R;

public class SlidingFileListViewHolder extends FileListViewHolder {
    private static final String TAG = SlidingFileListViewHolder.class.getName();

    int leftMargin;
    int rightMargin;
    Drawable originalBg;
    Drawable slideBg;

    @SuppressLint("WrongViewCast")
    public SlidingFileListViewHolder(FileBrowserFragment frag, View view) {
        super(frag, view);
        // With W at 60 px, both margins are -60 at rest; slid right is (0, -120) and slid left is
        // (-120, 0).
        leftMargin = rightMargin = -frag.getResources().getDimensionPixelSize(R.dimen.item_list_menu_button_width);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)view.getLayoutParams();
        lp.setMargins(leftMargin, 0, rightMargin, 0);

        // The theme's selectableItemBackground is used at rest; item_list_border replaces it while
        // the row is moved.
        int[] attrs = {android.R.attr.selectableItemBackground};
        final TypedArray ta = frag.getActivity().obtainStyledAttributes(attrs);
        originalBg = ta.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read.
        ta.recycle();
        slideBg = frag.getResources().getDrawable(R.drawable.item_list_border, frag.getActivity().getTheme());
    }

    @Override
    public void bind() {
        fixIcon();
        fixButtons();
        name.setText(item.name);
        if (item.isDir) {
            extra.setVisibility(View.GONE);
        } else {
            extra.setText(SizeFormatter.format(item.size) + ", " + frag.timeAgo.timeAgo(item.mtime));
            extra.setVisibility(View.VISIBLE);
        }
        // A recycled holder may still be slid, so binding restores the rest margins and
        // background.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        lp.setMargins(leftMargin, 0, rightMargin, 0);
        itemView.setBackground(originalBg);
    }

    private class SlideItemAnimation extends Animation {
        int targetLeft;
        int targetRight;
        int startLeft;
        int startRight;

        /**
         * The start margins are read when the animation is built, so it continues from wherever a
         * drag or an earlier animation left the row.
         */
        public SlideItemAnimation(int targetLeft, int targetRight, Drawable bg) {
            this.targetLeft = targetLeft;
            this.targetRight = targetRight;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            this.startLeft = lp.leftMargin;
            this.startRight = lp.rightMargin;

            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Transient state keeps RecyclerView from recycling the row mid-slide. A null
                    // bg keeps the current background.
                    itemView.setHasTransientState(true);
                    if (bg != null) {
                        itemView.setBackground(bg);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    itemView.setHasTransientState(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // A linear blend from start to target; for example, start -60, target 0 and time 0.5
            // give -30.
            lp.setMargins((int)(startLeft + (targetLeft - startLeft) * interpolatedTime), 0,
                    (int)(startRight + (targetRight - startRight) * interpolatedTime), 0);
            // Setting the params again requests a new layout, which is what makes the margin
            // change show.
            itemView.setLayoutParams(lp);
        }
    }

    protected void slideRight() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

        // A left margin below -W means the row is slid left, so sliding right returns it to rest.
        // From rest, or partly right, it goes fully right, and at 0 nothing starts.
        if (lp.leftMargin < leftMargin) {
            animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
        } else if (lp.leftMargin < 0) {
            animation = new SlideItemAnimation(0, rightMargin * 2, slideBg);
        }
        if (animation != null) {
            animation.setDuration(500);
            itemView.startAnimation(animation);
        }
    }

    protected void slideLeft() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (lp.rightMargin < rightMargin) {
            // If the row is slid right, sliding left first returns it to neutral.
            animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
        } else if (lp.leftMargin < 0) {
            // From rest, or partly moved, the row goes fully left: left margin -2W, right margin
            // 0.
            animation = new SlideItemAnimation(leftMargin * 2, 0, slideBg);
        }
        if (animation != null) {
            animation.setDuration(500);
            itemView.startAnimation(animation);
        }
    }

    protected void slideNeutral() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
        animation.setDuration(500);
        itemView.startAnimation(animation);
    }

    protected void scrollLeftRight(int dx) {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // A positive dx (finger moving left) lowers the left margin and raises the right one by
        // the same amount. With W at 60 and the row at rest, dx 10 gives (-70, -50).
        lp.leftMargin -= dx;
        lp.rightMargin += dx;
        // Each margin is clamped to -2W..0, so the row never uncovers more than one hidden area.
        if (lp.leftMargin > 0) lp.leftMargin = 0;
        if (lp.leftMargin < leftMargin*2) lp.leftMargin = leftMargin*2;
        if (lp.rightMargin > 0) lp.rightMargin = 0;
        if (lp.rightMargin < rightMargin*2) lp.rightMargin = rightMargin*2;
        // Any position off rest gets the border background; exact rest gets the original one back.
        if (lp.rightMargin != rightMargin || lp.leftMargin != leftMargin) {
            itemView.setBackground(slideBg);
        } else {
            itemView.setBackground(originalBg);
        }
        itemView.setLayoutParams(lp);
    }

    protected void finishSwipe() {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

        // A left margin between -W and 0 means the row was dragged right. Past half of W it
        // completes the slide; otherwise it returns. With W at 60, -20 slides right, while -40 and
        // exactly -60 go back to rest.
        if (lp.leftMargin < 0 && lp.leftMargin >= leftMargin) {
            if (lp.leftMargin > leftMargin / 2) {
                slideRight();
            } else {
                slideNeutral();
            }
        } else if (lp.rightMargin < 0 && lp.rightMargin >= rightMargin) {
            // The same rule, mirrored on the right margin for a drag to the left. A row already
            // fully at either end matches neither range and stays put.
            if (lp.rightMargin > rightMargin / 2) {
                slideLeft();
            } else {
                slideNeutral();
            }
        }
    }
}
