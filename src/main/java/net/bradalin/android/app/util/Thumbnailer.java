/*
 * Static helpers that show file thumbnails in image views. set starts an asynchronous
 * SetThumbnailTask that obtains the thumbnail stream from the file's cache at the requested size,
 * decodes it with decodeBestBitmap and puts it on the view. The task is kept in a view tag so a
 * later set, setImmediate or clear can cancel it. setImmediate decodes synchronously, but only
 * when cachedIfExists returns a stream. getPxSize and getStringSize convert between named
 * thumbnail sizes and pixel edges, and getFile resolves a cached thumbnail to a local file.
 */
package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class Thumbnailer {
    private final static String TAG = Thumbnailer.class.getName();

    private Thumbnailer() {
    }

    /**
     * True for cooked or raw images and for videos, as judged by MimeUtils from the path.
     */
    public static boolean isThumbnailable(String path) {
        return MimeUtils.isCookedImage(path) || MimeUtils.isVideo(path)
                || MimeUtils.isRawImage(path);
    }

    private static class SetThumbnailTask extends
            BradalinContextTask<BradalinApp, FilesProvider.FFile, InputStream> {

        WeakReference<ImageView> viewRef;
        String thumbSize;
        /**
         * Run after the bitmap is set, and only when decoding succeeded; it is called without a
         * null check, so it must be non-null.
         */
        Runnable postFestum;

        public SetThumbnailTask(BradalinApp app, ImageView view,
                String thumbSize, Runnable postFestum, TaskManager tasks) {
            super(app, tasks);
            this.viewRef = new WeakReference<ImageView>(view);
            this.thumbSize = thumbSize;
            this.postFestum = postFestum;
        }

        @Override
        protected InputStream doWork(FilesProvider.FFile... ffiles)
                throws Exception {
            Files.DownloadOptions options = new Files.DownloadOptions();
            options.thumbnailSize = thumbSize;
            // The requested thumbnail size travels in the download options passed to the cached
            // lookup.
            return ffiles[0].cached(contextEx(), options);
        }

        @Override
        protected void onSuccess(InputStream inputStream) {
            try {
                ImageView view = viewRef.get();
                if (view == null) {
                    // A collected view means there is nothing to show; the finally block still
                    // closes the stream.
                    return;
                }
                Bitmap bitmap = decodeBestBitmap(inputStream);
                // The tag is cleared once the result arrives, whether or not decoding succeeds, so
                // set and clear see no pending task afterwards.
                view.setTag(R.id.tag_thumb_fetch_task, null);
                if (bitmap != null) {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageBitmap(bitmap);
                    postFestum.run();
                } else {
                    Log.w(TAG, "Failed to decode thumbnail bitmap.");
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed to set thumbnail bitmap.", ex);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to fetch remote bitmap.", e);
            ImageView view = viewRef.get();
            if (view != null) {
                // Clearing the tag here too keeps a failed task from being cancelled later as if
                // it were still pending.
                view.setTag(R.id.tag_thumb_fetch_task, null);
            }
        }
    }

    /**
     * Asks the cache for the local path of the thumbnail identified by provider, remote path,
     * size, modification time and thumbnail size; null means no path came back or the lookup
     * threw, which is only logged.
     */
    public static File getFile(String fullProviderName, String remotePath,
                               long remoteSize, long remoteModificationTimestamp, String thumbnailSize,
                               BradalinCache cache) {
        try {
            String path = cache.getPath(fullProviderName, remotePath, remoteSize,
                    remoteModificationTimestamp, thumbnailSize);
            if (path != null) {
                return new File(path);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to download thumbnail " + fullProviderName + ":" + remotePath);
        }
        return null;
    }

    /**
     * Largest sample size tried; sizes go 1, 2, 4, 8, 16, so at most five decode attempts are
     * made.
     */
    private static int MAX_SAMPLE_SIZE = 16;
    /**
     * A 1 MB mark limit; by the InputStream contract, rewinding for a retry is reliable only if a
     * failed attempt read no more than this.
     */
    private static int MARK_READLIMIT = 1024 * 1024;

    // Retries with a doubled sample size while the stream can be rewound.
    private static Bitmap decodeBestBitmap(InputStream in) throws IOException {
        // Each attempt asks the decoder to downscale by inSampleSize, so doubling the value
        // quarters the pixel count and the memory the attempt needs.
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        do {
            if (in.markSupported()) {
                in.mark(MARK_READLIMIT);
            }
            options.inSampleSize = sampleSize;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (OutOfMemoryError e) {
            }
            // Both an out-of-memory error and a null result lead here; after a failure at 16 the
            // value becomes 32, which ends the loop and yields null.
            sampleSize *= 2;
            if (in.markSupported()) {
                in.reset();
            }
        } while (in.markSupported() && sampleSize <= MAX_SAMPLE_SIZE);
        return null;
    }

    public static void set(ImageView view, BradalinApp app,
            FilesProvider.FFile remoteFile, String thumbnailSize,
            TaskManager tasks, Runnable postFestum) {
        // Any task already bound to the view is cancelled before a new one is bound.
        if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
            SetThumbnailTask task = (SetThumbnailTask) view
                    .getTag(R.id.tag_thumb_fetch_task);
            task.cancel();
        }

        SetThumbnailTask task = new SetThumbnailTask(app, view, thumbnailSize,
            postFestum, tasks);
        // Tagged before execution starts, so a cancel from another call can already find the task.
        view.setTag(R.id.tag_thumb_fetch_task, task);
        tasks.add(task).execute(remoteFile);
    }

    /**
     * Synchronous counterpart of set: returns true only when a cached thumbnail was found and
     * decoded onto the view; on false the image is left unchanged.
     */
    public static boolean setImmediate(ImageView view, BradalinApp app,
            FilesProvider.FFile remoteFile, String thumbnailSize) {
        Files.DownloadOptions options = new Files.DownloadOptions();
        options.thumbnailSize = thumbnailSize;
        InputStream in = null;
        Bitmap bitmap;
        // Any pending async task is cancelled first and no longer holds the view's tag.
        if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
            SetThumbnailTask task = (SetThumbnailTask) view
                    .getTag(R.id.tag_thumb_fetch_task);
            task.cancel();
            view.setTag(R.id.tag_thumb_fetch_task, null);
        }
        try {
            in = remoteFile.cachedIfExists(app, options);
            // A null stream from cachedIfExists leads straight to false without decoding.
            if (in != null) {
                bitmap = decodeBestBitmap(in);
                if (bitmap != null) {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageBitmap(bitmap);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to fetch cached bitmap.", ex);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Cancels and unbinds the pending task, if any; the current image is left as is.
     */
    public static void clear(ImageView view) {
        if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
            BradalinTask<?, ?> task = (BradalinTask<?, ?>) view
                    .getTag(R.id.tag_thumb_fetch_task);
            task.cancel();
            view.setTag(R.id.tag_thumb_fetch_task, null);
        }
    }

    public static int getPxSize(String thumbnailSize) {
        // Any unrecognised name falls back to 512, the same as "large"; a null name throws
        // NullPointerException from equals.
        int size = 512;
        if (thumbnailSize.equals("small")) {
            size = 64;
        } else if (thumbnailSize.equals("shmedium")) {
            size = 128;
        } else if (thumbnailSize.equals("medium")) {
            size = 256;
        } else if (thumbnailSize.equals("large")) {
            size = 512;
        } else if (thumbnailSize.equals("huge")) {
            size = 1024;
        }
        return size;
    }

    public static String getStringSize(int thumbnailSize) {
        // Picks the smallest named size whose edge covers the request, e.g. 200 becomes "medium"
        // and 600 becomes "huge"; zero or negative values give "small", and each name getPxSize
        // knows maps back to itself.
        String size = "large";
        if (thumbnailSize <= 64) {
            size = "small";
        } else if (thumbnailSize <= 128) {
            size = "shmedium";
        } else if (thumbnailSize <= 256) {
            size = "medium";
        } else if (thumbnailSize <= 512) {
            size = "large";
        } else {
            size = "huge";
        }
        return size;
    }
}
