/*
 * Loads user profile pictures into image views through a process-wide singleton that keeps decoded
 * bitmaps in a memory-bounded LRU cache keyed by user id and size. setImageViewBitmap is the entry
 * point: on a cache hit it sets the bitmap at once, otherwise it starts a ProfilePictureAsync task
 * and stores it as a tag on the view. That task calls the synchronized getBitmap, which downloads
 * and decodes the picture through the API, falls back to the default icon resource and caches the
 * result. onSuccess then sets the bitmap on the view if the view is still reachable. evictHalf and
 * evictAll shrink the shared cache on demand.
 */
package net.bradalin.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.Api;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class ProfilePicture {

    private static final String TAG = ProfilePicture.class.getName();

    /**
     * Bounded in kilobytes rather than entries, because sizeOf below reports each bitmap's byte
     * count divided by 1024.
     */
    LruCache<String, Bitmap> bitmapCache;

    /**
     * Created eagerly when the class loads, so the cache budget is fixed from the free heap at
     * that moment.
     */
    static ProfilePicture instance = new ProfilePicture();

    public static ProfilePicture getInstance() {
        return instance;
    }

    private static class ProfilePictureAsync extends BradalinContextTask<IBradalinActivity,String,Bitmap> {

        /**
         * Held weakly so a queued or running task does not keep a discarded view alive; both
         * doWork and onSuccess throw if it has been collected.
         */
        WeakReference<ImageView> viewRef;
        private int size;
        private int defaultIcon;

        public ProfilePictureAsync(IBradalinActivity parent, ImageView view, int size, int defaultIcon) {
            super(parent, parent.tasks());
            this.size = size;
            this.defaultIcon = defaultIcon;
            this.viewRef = new WeakReference<ImageView>(view);
        }

        @Override
        protected Bitmap doWork(String... strings) throws IOException {
            IBradalinActivity parent = contextEx();
            ImageView view = viewRef.get();
            if (view == null) {
                throw new IllegalStateException("Unreferenced image view.");
            }
            // The view's tag keeps this task while it fetches, so a rebind of the view cancels it.
            // Runs on the media cache executor; getBitmap is synchronized, so fetches from all
            // views are serialized.
            return ProfilePicture.getInstance().getBitmap(parent.app().api(), strings[0], size, defaultIcon, parent.app());
        }

        @Override
        protected void onSuccess(Bitmap bitmap) {
            ImageView view = viewRef.get();
            if (view == null) {
                throw new IllegalStateException("Unreferenced image view.");
            }
            view.setImageBitmap(bitmap);
        }

        /**
         * Errors are dropped and the view keeps whatever image it had; getBitmap logs its own
         * fetch failures and substitutes the default icon.
         */
        @Override
        protected void onError(Exception e) {
        }
    }

    private ProfilePicture() {
        // The budget is a sixteenth of the currently free heap in kilobytes, with a 1024 KB floor;
        // for example 64 MB free gives 65536 / 16 = 4096 KB, while 8 MB free gives 512, which is
        // raised to 1024.
        int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
        int cacheSize = freeMemory / 16;
        if (cacheSize < 1024) {
            cacheSize = 1024;
        }
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in kilobytes to match the budget; a 128x128 ARGB_8888 bitmap is 65536
                // bytes and counts as 64, while a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    private String getBitmapKey(String userId, int size) {
        // Each size is cached separately, e.g. user "abc" at 64 px becomes the key "abc@64".
        return userId + "@" + String.valueOf(size);
    }

    private Bitmap getCachedBitmap(String userId, int size) {
        return bitmapCache.get(getBitmapKey(userId, size));
    }

    /**
     * Synchronized on the singleton, so concurrent misses for the same key do not download twice;
     * the whole network fetch runs under this lock.
     */
    public synchronized Bitmap getBitmap(Api api, String userId, int size, int defaultIcon, Context ctx) {
        Bitmap bitmap = getCachedBitmap(userId, size);

        if (bitmap == null) {
            InputStream in = null;
            try
            {
                Files.DownloadResult response = api.users().user(userId).profilePicture().get();
                in = response.downloadStream;
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (OutOfMemoryError ex) {
                Log.e(TAG, "OOM", ex);
            }
            catch (Exception ex) {
                Log.e(TAG, "Failed to fetch profile picture for " + userId, ex);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
            // Reached on any download or decode failure, including out-of-memory; the default icon
            // is then cached under the user's key, so later calls return it without retrying until
            // it is evicted.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), defaultIcon);
            }
            bitmapCache.put(getBitmapKey(userId, size), bitmap);
        }
        return bitmap;
    }

    /**
     * Locking on the view keeps two calls for the same view from interleaving their tag checks and
     * updates.
     */
    public void setImageViewBitmap(IBradalinActivity parent, ImageView imageView, String userId, int size, int defaultIcon) {
        synchronized (imageView) {
            // Cancels a fetch still pending or running for this view, since the view may have been
            // rebound to another user. The fetch itself goes on, so its picture is still cached.
            if (imageView.getTag(R.id.tag_profile_fetch_task) != null) {
                ((ProfilePictureAsync) imageView.getTag(R.id.tag_profile_fetch_task)).cancel(false);
                imageView.setTag(R.id.tag_profile_fetch_task, null);
            }
            Bitmap bitmap = getCachedBitmap(userId, size);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // The task returned by executeOnExecutor becomes the view's tag, so the next call
                // for this view can find and cancel it.
                imageView.setTag(
                        R.id.tag_profile_fetch_task,
                        parent.tasks().add(new ProfilePictureAsync(parent, imageView, size, defaultIcon))
                            .executeOnExecutor(TaskManager.EXECUTOR_MEDIA_CACHE, userId)
                );
            }
        }
    }

    public void evictHalf() {
        // size() is the current total in kilobytes, so this drops least recently used entries
        // until at most half remains, e.g. 3000 KB down to 1500.
        bitmapCache.trimToSize(bitmapCache.size() / 2);
    }

    public void evictAll() {
        bitmapCache.evictAll();
    }

}
