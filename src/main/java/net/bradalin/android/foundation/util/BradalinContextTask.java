/*
 * Task that holds a weak reference to a context object, so a running task does not keep that
 * object alive.
 */
package net.bradalin.android.foundation.util;

import java.lang.ref.WeakReference;

abstract public class BradalinContextTask<T, P, V> extends BradalinTask<P, V> {
    private WeakReference<T> contextRef;

    public BradalinContextTask(T context, IBradalinActivity activity) {
        super(activity);
        this.contextRef = new WeakReference<T>(context);
    }

    public BradalinContextTask(T context, TaskManager taskManager) {
        super(taskManager);
        this.contextRef = new WeakReference<T>(context);
    }

    protected T context() {
        return contextRef.get();
    }

    /**
     * Strict variant of context(): it throws IllegalStateException once the referent has been
     * collected, instead of returning null.
     */
    protected T contextEx() {
        T c = contextRef.get();

        if (c == null) {
            throw new IllegalStateException("Unreferenced context.");
        }

        return c;
    }
}
