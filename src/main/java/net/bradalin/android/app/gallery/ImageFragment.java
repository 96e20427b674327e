/*
 * Shows one gallery file by loading a large thumbnail first and then, while the page is visible,
 * the full-resolution image after a one-second delay. Two SubsamplingScaleImageView instances sit
 * in one frame above a spinner, and whichever finishes loading hides and recycles the other. The
 * thumb load starts on every onStart; the full load is posted through delayHandler and is gated by
 * fullResTask, fullResLoaded and MimeUtils.isCookedImage on the file name. When the full image
 * arrives, the thumb's zoom and center are carried over to it. onCreateView must build the views
 * before onStart starts the loads.
 */
package net.bradalin.android.app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.DefaultOnImageEventListener;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.MaterialProgressDrawable;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

/**
 * Expects a serialized FilesProvider.FFile under ARG_FILE; host activities may implement
 * ImageClickedCallback to receive taps.
 */
public class ImageFragment extends BradalinFragment<ABradalinApp> {

    /**
     * Also prefixes the ARG_FILE key, so the key is unique to this class.
     */
    private static final String TAG = ImageFragment.class.getName();

    /** file to display */
    public static final String ARG_FILE = TAG + ".ARG_FILE";

    /** Delay before full image load */
    public static final long FULL_RES_LOAD_DELAY = 1000;

    /** Load thumb first, then load full image */
    public static final boolean LOAD_THUMB_FIRST = true;

    /**
     * Root frame inflated in onCreateView; the spinner is added first and the two image views
     * after it, so they draw above it.
     */
    @Nullable
    FrameLayout content;

    /**
     * Stays null when no arguments were given, and postFullResLoad then never posts.
     */
    @Nullable
    FilesProvider.FFile file;
    /**
     * Non-null only while a thumb load runs; the task clears it on completion unless it was
     * cancelled.
     */
    @Nullable
    ThumbTask thumbTask;
    /**
     * Non-null while a full load runs, which also blocks postFullResLoad from queuing another.
     */
    @Nullable
    FullResTask fullResTask;
    /**
     * True once view holds the full image; reset when the thumb reloads and view is recycled.
     */
    boolean fullResLoaded;

    @Nullable
    ImageView progress;
    @Nullable
    MaterialProgressDrawable progressDrawable;

    /** Delay handler for post delayed full res load */
    Handler delayHandler = new Handler();

    /**
     * Parse configuration from arguments
     */
    private void parseArgs() {
        // Called from onCreate, so file is set before onStart begins loading.
        Bundle args = getArguments();
        if (args != null)
            file = (FilesProvider.FFile) args.getSerializable(ARG_FILE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArgs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause dropped is posted again.
        if (getUserVisibleHint())
            postFullResLoad();
    }

    @Override
    public void onPause() {
        // Drops a pending delayed full load so it cannot start while paused.
        delayHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Setup progress view
     */
    private void setupProgress() {
        // Spinner shown while either image loads; it is stopped by whichever image view finishes.
        progress = new ImageView(getActivity());
        progressDrawable = new MaterialProgressDrawable(getActivity(),
                progress);
        progressDrawable.setColorSchemeColors(getResources().getColor(
                R.color.bradalin_grey_0), getResources().getColor(
                R.color.bradalin_grey_3));
        // The large spinner, fully opaque.
        progressDrawable.updateSizes(MaterialProgressDrawable.LARGE);
        progressDrawable.setBackgroundColor(Color.TRANSPARENT);
        progressDrawable.setAlpha(0xff);
        progress.setLayoutParams(new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress.setBackgroundColor(Color.TRANSPARENT);
        progress.setScaleType(ScaleType.CENTER);
        progress.setImageDrawable(progressDrawable);
        // Added before the image views, so they cover it once visible.
        content.addView(progress);
    }

    /**
     * Setup image view
     */
    private void setupImage() {
        // Thumbnail view; it also shows the error drawable through showFail.
        thumbView = new SubsamplingScaleImageView(getActivity());
        // Both views decode on the shared image-loader executor.
        thumbView.setExecutor(TaskManager.EXECUTOR_IMAGE_LOADER);
        thumbView.setEagerLoadingEnabled(false);
        thumbView.setBackgroundColor(Color.TRANSPARENT);
        thumbView.setLayoutParams(new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbView.setMaxScale(4);
        // The tap is forwarded only when the host activity implements ImageClickedCallback;
        // otherwise it is ignored.
        thumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof ImageClickedCallback)
                    ((ImageClickedCallback) activity).onImageClicked();
            }
        });
        thumbView.setOnImageEventListener(new DefaultOnImageEventListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onImageLoaded() {
                // Hides and recycles the full-resolution view when the thumb finishes. Both views
                // share one content frame, and whichever finishes loading hides the other. A full
                // image recycled here is loaded again.
                view.setVisibility(View.GONE);
                view.recycle();
                fullResLoaded = false;
                if (getUserVisibleHint())
                    postFullResLoad();
                // The spinner is hidden as soon as the thumb appears, even though the full load
                // may still be pending.
                progressDrawable.stop();
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                Log.w(TAG, "Failed to load thumb.", e);
                showFail();
            }

            @Override
            public void onTileLoadError(Exception e) {
                Log.w(TAG, "Failed to load thumb tile.",
                        e);
                showFail();
            }
        });
        // Stays hidden until showThumb or showFail makes it visible.
        thumbView.setVisibility(View.GONE);
        content.addView(thumbView);

        // Full-resolution view, tiled at up to 256 pixels per tile and zoomable to four times.
        view = new SubsamplingScaleImageView(getActivity());
        view.setExecutor(TaskManager.EXECUTOR_IMAGE_LOADER);
        view.setEagerLoadingEnabled(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        view.setMaxTileSize(256);
        view.setMaxScale(4);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof ImageClickedCallback)
                    ((ImageClickedCallback) activity).onImageClicked();
            }
        });
        view.setVisibility(View.GONE);
        view.setOnImageEventListener(new DefaultOnImageEventListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onImageLoaded() {
                // Lets postFullResLoad skip reloading an image already shown.
                fullResLoaded = true;

                // Apply thumb position and scale if any
                if (thumbView.getCenter() != null) {

                    PointF center = new PointF();

                    float vw = view.getSWidth();
                    float vh = view.getSHeight();

                    // A 90 or 270 degree orientation swaps the axes, so the source width and
                    // height are swapped to match.
                    if (view.getAppliedOrientation() == 90
                            || view.getAppliedOrientation() == 270) {
                        vw = view.getSHeight();
                        vh = view.getSWidth();
                    }

                    // Maps the thumb center proportionally; for example, center (400,150) on an
                    // 800x600 thumb becomes (2000,750) on a 4000x3000 image.
                    center.x = thumbView.getCenter().x
                            / thumbView.getSWidth() * vw;
                    center.y = thumbView.getCenter().y
                            / thumbView.getSHeight() * vh;

                    // Source pixels per view pixel along each axis of the full image.
                    float wr = vw / view.getWidth();
                    float hr = vh / view.getHeight();

                    float twr = thumbView.getSWidth() / (float)thumbView.getWidth();
                    float thr = thumbView.getSHeight() / (float)thumbView.getHeight();

                    float scale;

                    // The axis with the larger ratio sets the scale. For example, a thumb 800
                    // source pixels wide in a 400-pixel view gives twr=2; a full image 4000 wide
                    // gives wr=10, so a thumb scale of 1.5 becomes 1.5*2/10=0.3.
                    if (wr > hr) {
                        scale = (thumbView.getScale() * twr) / wr;
                    } else {
                        scale = (thumbView.getScale() * thr) / hr;
                    }

                    view.setScaleAndCenter(scale, center);
                }
                // The thumb is hidden and recycled only after the full image has taken over its
                // position.
                thumbView.setVisibility(View.GONE);
                thumbView.recycle();
                progressDrawable.stop();
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                // Only logged; the thumb stays on screen and fullResLoaded stays false.
                Log.w(TAG, "Failed to load image.", e);
            }

            @Override
            public void onTileLoadError(Exception e) {
                Log.w(TAG, "Failed to load image tile.",
                        e);
            }
        });
        content.addView(view);
    }

    /** Bradalin full resolution image view, created in {@link #setupImage()} */
    @Nullable
    SubsamplingScaleImageView view;

    /** Bradalin thumb view, created in {@link #setupImage()} */
    @Nullable
    SubsamplingScaleImageView thumbView;

    /**
     * Show bradalin thumb view
     * @param uri thumb uri
     */
    private void showThumb(Uri uri) {
        // Follows EXIF rotation so the thumb and the full image orient alike.
        thumbView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        thumbView.setImage(ImageSource.uri(uri).tilingEnabled());
        thumbView.setVisibility(View.VISIBLE);
    }

    /**
     * Show bradalin full resolution image view
     * @param uri image uri
     */
    private void showImage(Uri uri) {
        view.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        view.setImage(ImageSource.uri(uri).tilingEnabled());
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Show failure image
     */
    private void showFail() {
        // Shows the error drawable in the thumb view, which stays visible even when no activity is
        // attached.
        thumbView.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            // Decoding the error drawable can run out of memory; that failure is logged and the
            // view is left without an image.
            try {
                thumbView
                        .setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                thumbView.setImage(ImageSource
                        .resource(R.drawable.empty_folder_error_bradalin));
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "Failed to display error image due to OOM.");
            }
        }
    }

    /**
     * Show image loading progress
     */
    private void showProgress() {
        // INVISIBLE keeps both image views laid out, so their sizes stay known while the spinner
        // runs.
        view.setVisibility(View.INVISIBLE);
        thumbView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        progressDrawable.start();
    }

    /**
     * Load image again
     */
    private void loadImage() {
        showProgress();

        // Cancels any earlier thumb load so that only one thumb load updates the views.
        if (thumbTask != null)
            thumbTask.cancel();

        // Load thumb first
        thumbTask = new ThumbTask(this);
        // Registered in the fragment's task list and run on the gallery executor.
        tasks.add(thumbTask).executeOnExecutor(TaskManager.EXECUTOR_GALLERY);

        // Post full res image load
        if (getUserVisibleHint())
            postFullResLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        content = (FrameLayout) inflater.inflate(R.layout.frag_gallery_image,
                null);
        // A new view hierarchy has no full image yet, so this flag must not carry over from an
        // earlier one.
        fullResLoaded = false;

        // Order matters: the image views must be added after the spinner to draw above it.
        setupProgress();
        setupImage();

        return content;
    }

    @Override
    protected void onAttachDo(Context context) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, because onStop cancels both loads.
        loadImage();
    }

    @Override
    public void onStop() {
        // Cancelled tasks leave their fields alone, so the fields are cleared here to let later
        // starts create new ones.
        if (thumbTask != null) {
            thumbTask.cancel();
            thumbTask = null;
        }

        if (fullResTask != null) {
            fullResTask.cancel();
            fullResTask = null;
        }

        super.onStop();
    }

    /**
     * Post delayed full res image load
     */
    private void postFullResLoad() {
        // Posts only for files whose names pass isCookedImage, when no full load is running and
        // none has completed.
        if (file != null && MimeUtils.isCookedImage(file.name)
                && fullResTask == null && !fullResLoaded) {
            // At most one load waits.
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs a full second after the last post, so swiping quickly past a page never
                    // starts its full download.
                    fullResTask = new FullResTask(ImageFragment.this);
                    tasks.add(fullResTask).executeOnExecutor(
                            TaskManager.EXECUTOR_GALLERY);
                }
            }, FULL_RES_LOAD_DELAY);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Pagers call this as pages scroll; becoming visible posts the full load.
        super.setUserVisibleHint(isVisibleToUser);

        // Post full res load if active
        if (isVisibleToUser)
            postFullResLoad();

            // Cancel full res
        else if (fullResTask != null) {
            // Leaving view cancels a running full load, but a post still pending in delayHandler
            // is not removed here.
            fullResTask.cancel();
            fullResTask = null;
        }
    }

    /**
     * Fetches the full file into the local cache and hands its Uri to showImage.
     */
    protected static class FullResTask extends
            BradalinContextTask<ImageFragment, Void, Uri> {

        public FullResTask(ImageFragment parent) {
            super(parent, parent.tasks());
        }

        @Override
        protected Uri doWork(Void... params) throws Exception {
            ImageFragment parent = contextEx();
            // Requests no download options, unlike ThumbTask, which asks for the huge thumbnail
            // size.
            return parent.file.cachedUri(parent.app(), null);
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to load full resolution image.", err);

            ImageFragment parent = contextEx();
            // A cancelled task leaves the field alone, because whoever cancelled it has already
            // cleared or replaced it.
            if (!isCancelled()) {
                parent.fullResTask = null;
            }
        }

        @Override
        protected void onSuccess(Uri result) {
            ImageFragment parent = contextEx();
            if (!isCancelled()) {
                // Views are touched only while the fragment reports it is safe to use; the field
                // is cleared either way.
                if (parent.isSafe()) {
                    parent.showImage(result);
                }

                parent.fullResTask = null;
            }
        }
    }

    /**
     * Fetches the huge thumbnail into the cache and shows it, or shows a toast and the error image
     * on failure.
     */
    protected static class ThumbTask extends
            BradalinContextTask<ImageFragment, Void, Uri> {

        public ThumbTask(ImageFragment parent) {
            super(parent, parent.tasks());
        }

        @Override
        protected Uri doWork(Void... params) throws Exception {
            Files.DownloadOptions options = new Files.DownloadOptions();
            // Asks the server for the thumbnail at the "huge" size instead of the full file.
            options.thumbnailSize = "huge";
            ImageFragment parent = contextEx();
            return parent.file.cachedUri(parent.app(), options);
        }

        @Override
        protected void onError(Exception err) {
            ImageFragment parent = contextEx();
            // Failures of a cancelled task are ignored, so a superseded load shows no toast.
            if (!isCancelled()) {
                if (parent.isSafe()) {
                    parent.app().toast(parent.getActivity(),
                            R.string.gallery_image_load_failed);
                    parent.showFail();
                }

                parent.thumbTask = null;
            }
        }

        @Override
        protected void onSuccess(Uri result) {
            ImageFragment parent = contextEx();
            if (!isCancelled()) {
                if (parent.isSafe()) {
                    parent.showThumb(result);
                }

                parent.thumbTask = null;
            }
        }
    }

    /**
     * Lets the host activity react to taps on either image view.
     */
    public interface ImageClickedCallback {

        public void onImageClicked();
    }
}
