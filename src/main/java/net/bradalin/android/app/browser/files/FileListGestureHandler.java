/*
 * Turns horizontal drags on list rows into row swipes. An item-touch listener, attached by start
 * and removed by stop, feeds every event to a gesture detector. On the first clearly horizontal
 * move it claims the row under the finger as swipingHolder, and from then on it intercepts the
 * stream so the list does not scroll. Detector scrolls move that row, a fling snaps it left or
 * right, and up or cancel lets it settle. swipingHolder and the down position are shared state,
 * reset on each ACTION_DOWN.
 */
package net.bradalin.android.app.browser.files;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class FileListGestureHandler {
    private static final String TAG = FileListGestureHandler.class.getName();

    /**
     * Minimum dx²/dy² for a move to count as horizontal, that is |dx| more than 10 times |dy|.
     */
    private static final float XY_RATIO_H_THRESHOLD = 100;

    FileBrowserFragment frag;
    SlidingFileListViewHolder swipingHolder;
    float swipingX;
    float swipingY;
    /**
     * Touch slop squared, so distances can be compared without a square root.
     */
    float swipeSlop2;

    protected GestureDetectorCompat gestureDetector;

    public FileListGestureHandler(FileBrowserFragment frag) {
        super();

        this.frag = frag;
        this.gestureDetector = new GestureDetectorCompat(frag.getActivity(), itemGestureListener);
        ViewConfiguration vc = ViewConfiguration.get(frag.listView.getContext());
        swipeSlop2 = vc.getScaledTouchSlop();
        swipeSlop2 = swipeSlop2 * swipeSlop2;
    }

    public void start() {
        frag.listView.addOnItemTouchListener(onItemTouchListener);
    }

    public void stop() {
        frag.listView.removeOnItemTouchListener(onItemTouchListener);
    }

    protected GestureDetector.OnGestureListener itemGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        // Sub-pixel remainder carried between scroll events. For example, scrolls of 2.7 then 0.5
        // move the row 2 then 1 pixels, leaving 0.2.
        float scrollRest;

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float scrollX, float scrollY) {
            boolean handled = false;
            if (swipingHolder != null) {
                // scrollX is the distance since the previous scroll event; a positive value means
                // the finger moved left. Fractions of a pixel are kept for the next event.
                scrollRest += scrollX;
                swipingHolder.scrollLeftRight((int)scrollRest);
                scrollRest -= (int)scrollRest;
                handled = true;
            }
            return handled;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1,
                               float velocityX, float velocityY) {
            boolean handled = false;
            if (swipingHolder != null) {
                // A positive velocityX means the finger moved right, so the row slides right. A
                // zero velocity still counts as handled without moving the row.
                if (velocityX > 0) {
                    swipingHolder.slideRight();
                } else if (velocityX < 0) {
                    swipingHolder.slideLeft();
                }
                handled = true;
            }
            return handled;
        }
    };

    protected final RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The detector must see every event, ACTION_DOWN included, to compute scrolls and
            // flings, so it is fed before any decision.
            gestureDetector.onTouchEvent(e);

            int action = MotionEventCompat.getActionMasked(e);

            if (action == MotionEvent.ACTION_DOWN) {
                // Touching a different row, or empty space, returns the previously swiped row to
                // neutral; touching the same row leaves it where it is.
                if (swipingHolder != null && getViewHolderAt(e.getX(), e.getY()) != swipingHolder) {
                    swipingHolder.slideNeutral();
                }
                // Each new gesture starts unclaimed and is measured from this down position.
                swipingHolder = null;
                swipingX = e.getX();
                swipingY = e.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                selectForSwipe(e);
            } else if (swipingHolder != null &&(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
                swipingHolder.finishSwipe();
            }

            // Once a row is claimed, returning true makes RecyclerView deliver the rest of the
            // gesture to onTouchEvent instead of to its children or its own scrolling.
            if (swipingHolder == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            gestureDetector.onTouchEvent(e);

            int action = MotionEventCompat.getActionMasked(e);

            // After interception, up or cancel arrives here rather than in onInterceptTouchEvent,
            // so the row is settled from both places.
            if (swipingHolder != null && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
                swipingHolder.finishSwipe();
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    private boolean isRelevantHorizontalMotion(float dx, float dy) {
        // dy == 0 avoids a division by zero and counts as horizontal. With a slop of 8 (swipeSlop2
        // 64), dx 20 and dy 1 give 400 > 100 and 400 > 64, so true; dx 20 and dy 3 give about 44,
        // so false.
        return (dy == 0 || ((dx * dx) / dy / dy) > XY_RATIO_H_THRESHOLD)
                && (dx * dx) > swipeSlop2;
    }

    /**
     * Only SlidingFileListViewHolder rows are returned; other holder types and gaps between rows
     * yield null.
     */
    private FileViewHolder getViewHolderAt(float x, float y) {
        View view = frag.listView.findChildViewUnder(x, y);
        if (view != null) {
            RecyclerView.ViewHolder holder = frag.listView.findContainingViewHolder(view);
            if (holder instanceof SlidingFileListViewHolder) {
                return (SlidingFileListViewHolder)holder;
            }
        }
        return null;
    }

    private boolean selectForSwipe(MotionEvent e) {
        boolean selected = true;

        // Once a row is claimed, later moves keep it; only the first qualifying move chooses.
        if (swipingHolder == null) {
            // Distances are measured from the down position, not from the previous move, so a slow
            // drag accumulates until it passes the slop.
            float dx = swipingX - e.getX();
            float dy = swipingY - e.getY();

            if (isRelevantHorizontalMotion(dx, dy)) {
                swipingHolder = (SlidingFileListViewHolder) getViewHolderAt(e.getX(), e.getY());
            }

            if (swipingHolder != null) {
                // Rows without write permission, and all rows while a selection runs, are never
                // swiped.
                if (!swipingHolder.item.permWrite || frag.listSelection.isStarted()) {
                    swipingHolder = null;
                }
            }

            selected = swipingHolder != null;
        }

        return selected;
    }
}
