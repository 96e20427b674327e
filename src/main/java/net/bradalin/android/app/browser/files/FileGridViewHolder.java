/*
 * Binds one file into a grid cell: its name, an icon or selection mark, and, for files whose name
 * Thumbnailer accepts, a "large" thumbnail over a tinted footer. bind first resets the thumb and
 * footer, then fixIcon picks the icon from the selection state and the thumb's visibility, so the
 * reset has to come first. A thumbnail that is already available is shown at once. Otherwise a
 * load is started with a callback that fades in the footer tint and the thumb and, outside
 * selection mode, fades out the icon.
 */
package net.bradalin.android.app.browser.files;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.app.R;

public class FileGridViewHolder extends FileViewHolder {
    private static final String TAG = FileGridViewHolder.class.getName();
    protected TextView name;
    protected ImageButton actions;
    protected View footer;
    protected ImageView thumb;

    /**
     * Milliseconds shared by the footer tint, the thumb fade-in and the icon fade-out, so all
     * three finish together.
     */
    protected static final long ANIMATION_DURATION_THUMB = 750;

    public FileGridViewHolder(FileBrowserFragment frag, View view) {
        super(frag, view);
        icon = (ImageView) view.findViewById(R.id.icon);
        name = (TextView) view.findViewById(R.id.name);
        actions = (ImageButton) view.findViewById(R.id.actions);
        footer = view.findViewById(R.id.footer);
        thumb = (ImageView) view.findViewById(R.id.thumb);
    }

    @Override
    public void bind() {
        name.setText(item.name);
        // A recycled holder may still show the previous item's thumb and tint. Hiding the thumb
        // here also makes fixIcon choose the large item icon.
        thumb.setVisibility(View.GONE);
        footer.setBackgroundResource(android.R.color.transparent);
        fixIcon();
        fixButtons();

        // Whether a thumbnail is tried at all is decided from the file name alone.
        if (Thumbnailer.isThumbnailable(item.name)) {
            // if thumb is already loaded, show immediately
            if (Thumbnailer.setImmediate(thumb, frag.app(), item, "large")) {
                thumb.setVisibility(View.VISIBLE);
                footer.setBackgroundColor(frag.getResources().getColor(R.color.bradalin_white90));

                // Thumb is showing, hide the icon immediately unless selecting
                if (frag.listSelection != null && frag.listSelection.isStarted()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setAlpha(1.0f);
                } else {
                    icon.setVisibility(View.GONE);
                    icon.setAlpha(0.0f);
                }
            } else {
                // if not, animate icon fadeout + thumb fadein when it finishes loading
                Runnable animate = new Runnable() {
                    @Override
                    public void run() {
                        // ArgbEvaluator blends each colour channel separately; interpolating the
                        // packed ints directly would pass through unrelated colours.
                        ObjectAnimator
                                .ofObject(
                                        footer,
                                        "backgroundColor",
                                        new ArgbEvaluator(),
                                        frag.getResources().getColor(R.color.bradalin_white00),
                                        frag.getResources().getColor(R.color.bradalin_white90))
                                .setDuration(ANIMATION_DURATION_THUMB).start();
                        // Setting alpha 0 before making the thumb visible avoids a frame where the
                        // full thumb flashes before the fade starts.
                        thumb.setAlpha(0.0f);
                        thumb.setVisibility(View.VISIBLE);
                        thumb.animate().alpha(1.0f).setDuration(ANIMATION_DURATION_THUMB).start();
                        // During selection the icon shows the check mark, so it stays opaque over
                        // the thumb.
                        if (frag.listSelection == null || !frag.listSelection.isStarted()) {
                            icon.animate().alpha(0.0f).setDuration(ANIMATION_DURATION_THUMB)
                                    .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    // Transient state keeps RecyclerView from recycling this view
                                    // while the fade runs.
                                    itemView.setHasTransientState(true);
                                }
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // INVISIBLE keeps the icon's space in the layout, unlike GONE.
                                    icon.setVisibility(View.INVISIBLE);
                                    itemView.setHasTransientState(false);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                    itemView.setHasTransientState(false);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            }).start();
                        }
                    }
                };
                if (Thumbnailer.isThumbnailable(item.name)) {
                    Thumbnailer.set(thumb, frag.app(), item, "large", frag.tasks(), animate);
                } else {
                    Thumbnailer.clear(thumb);
                }
            }
        } else {
            // A load the holder's previous item started must not show over this one.
            Thumbnailer.clear(thumb);
        }
    }

    @Override
    protected void fixIcon() {
        // Show the selection icon, or the item icon, if no thumb is loaded
        if (frag.listSelection != null && frag.listSelection.isStarted()) {
            icon.setVisibility(View.VISIBLE);
            icon.setAlpha(1.0f);
            if (frag.listSelection.isSelected(item)) {
                icon.setImageResource(R.drawable.ic_file_check);
            } else {
                icon.setImageResource(R.drawable.ic_file_uncheck);
            }
        } else if (thumb.getVisibility() == View.GONE) {
            icon.setVisibility(View.VISIBLE);
            icon.setAlpha(1.0f);
            icon.setImageBitmap(frag.app().icons().getLarge(item));
        } else {
            icon.setVisibility(View.INVISIBLE);
            icon.setAlpha(0.0f);
        }
    }
}
