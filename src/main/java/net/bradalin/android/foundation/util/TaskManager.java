package net.bradalin.android.foundation.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the background tasks of one screen or component, so that they can all be cancelled when it
 * goes away. A task leaves the manager when it finishes or is cancelled.
 */
public class TaskManager {
    /** Media cache downloads (thumbnails, profile pictures). */
    public static final Executor EXECUTOR_MEDIA_CACHE = Executors.newFixedThreadPool(3);
    /** The storage access framework's document cache. */
    public static final Executor EXECUTOR_SAF = Executors.newFixedThreadPool(2);
    /** The gallery's page images. */
    public static final Executor EXECUTOR_GALLERY = Executors.newFixedThreadPool(2);
    /** The gallery's image decoding. */
    public static final Executor EXECUTOR_IMAGE_LOADER = Executors.newFixedThreadPool(2);

    private final List<BradalinTask<?, ?>> tasks = new ArrayList<>();

    /**
     * Returns the task itself, so it can be added and started in one expression.
     */
    public synchronized <T extends BradalinTask<?, ?>> T add(T task) {
        tasks.add(task);
        return task;
    }

    public synchronized void remove(BradalinTask<?, ?> task) {
        tasks.remove(task);
    }

    /**
     * Cancels every task still held.
     */
    public void cancel() {
        List<BradalinTask<?, ?>> copy;

        synchronized (this) {
            // The list is copied under the lock and the tasks are cancelled outside it. A
            // cancelled task leaves the manager through remove, which would otherwise change the
            // list during the loop.
            copy = new ArrayList<>(tasks);
        }

        for (BradalinTask<?, ?> task : copy) {
            task.cancel();
        }
    }
}
