/*
 * Runs doWork on an AsyncTask background thread and routes the outcome to onSuccess or onError on
 * the UI thread, optionally showing a progress dialog meanwhile. Each task is tied to a
 * TaskManager; it removes itself after delivering a result, and cancel() removes it as well.
 * Subclasses implement the three abstract methods, and the activity is held through a weak
 * reference so a running task does not keep the screen alive.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.bradalin.android.foundation.ui.MinimalProgressDialog;

/**
 * Generic threaded task for Bradalin. Inherit from this thing
 *
 *
 * @param <R> the result to be produced
 */

public abstract class BradalinTask<P, R> extends AsyncTask<P, Void, R> {
    private static final String TAG = BradalinTask.class.getName();

    protected TaskManager taskManager;
    protected MinimalProgressDialog progress;
    /**
     * Set on the worker thread by doInBackground and read later in onPostExecute.
     */
    protected Exception err;
    protected WeakReference<Activity> activityRef;
    /**
     * Only the activity constructor sets this to true; the TaskManager constructor leaves it false
     * and has no activity, so no dialog appears.
     */
    protected boolean showProgress;

    /**
     * With this constructor the activity must implement IBradalinActivity and be an Activity. The
     * progress dialog is shown by default.
     */
    public BradalinTask(IBradalinActivity activity) {
        err = null;
        taskManager = activity.tasks();
        activityRef = new WeakReference<Activity>((Activity)activity);
        showProgress = true;
    }

    public BradalinTask(TaskManager taskManager) {
        this.taskManager = taskManager;
        activityRef = null;
    }


    protected abstract R doWork(P... p) throws Exception;
    protected abstract void onSuccess(R rv);
    protected abstract void onError(Exception ex);

    @Override
    protected R doInBackground(P... p) {
        R rv = null;

        if (isCancelled()) {
            rv = null;
        } else {
            try {
                rv = doWork(p);
            } catch (Exception ex) {
                Log.d(TAG, "Task failed: " + this, ex);

                // The exception is kept rather than rethrown; rv stays null, which onPostExecute
                // treats as failure.
                err = ex;
            }
        }

        return rv;
    }

    @Override
    protected void onPreExecute() {
        if ((activityRef != null) && (showProgress)) {
            final Activity a = activityRef.get();

            if (a != null) {
                progress = new MinimalProgressDialog(a) {
                    @Override
                    public void onBackPressed() {
                        // Back on the dialog cancels this task and then forwards the press to the
                        // activity.
                        BradalinTask.this.cancel();

                        a.onBackPressed();
                    }
                };

                progress.show();
            }
        }
    }

    @Override
    protected void onPostExecute(R rv) {

        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception ex) {
            }

            progress = null;
        }

        // Cancelled tasks report onError(null), which lets handlers tell cancellation apart from a
        // real failure.
        if (isCancelled()) {
            onError(null);
        } else {
            // A null result is a failure even without an exception, so onError may receive null
            // here too. Exceptions from either handler are logged and swallowed, so the task is
            // still removed from its manager.
            if ((err == null) && (rv != null)) {
                try {
                    onSuccess(rv);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to process success handler.", ex);
                }
            } else {
                try {
                    onError(err);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to process error handler.", ex);
                }
            }

            taskManager.remove(this);
        }
    }

    @Override
    protected void onCancelled() {
        // If the activity is finishing, the dialog is left as it is.
        if (activityRef != null) {
            Activity activity = activityRef.get();

            if ((activity != null) && (activity.isFinishing())) {
                return;
            }
        }

        if ((progress != null) && (progress.isShowing())) {
            try {
                progress.dismiss();
            } catch (Exception ex) {
            }

            progress = null;
        }
    }

    public void cleanup() {
    }

    public void cancel() {
        taskManager.remove(this);

        super.cancel(true);
    }
}
