/*
 * Fragment base that caches the typed application object on attach, runs the onAttachDo hook, and
 * owns a TaskManager whose tasks are cancelled on every pause.
 */
package net.bradalin.android.foundation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import net.bradalin.android.foundation.app.ABradalinApp;

abstract public class BradalinFragment<A extends ABradalinApp> extends Fragment {
    private static final String TAG = BradalinFragment.class.getName();

    protected TaskManager tasks = new TaskManager();
    protected A app;

    @Override
    public void onPause() {
        // Tasks registered with this manager are cancelled on each pause, so work started here
        // must be started again on resume if it is still needed.
        tasks.cancel();

        super.onPause();
    }

    protected void onAttachDo(Context activity) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context activity) {
        super.onAttach(activity);

        this.app = (A) activity.getApplicationContext();

        onAttachDo(activity);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API 23 on, onAttach(Context) does this instead
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            this.app = (A) activity.getApplicationContext();

            onAttachDo(activity);
        }
    }

    public A app() {
        return app;
    }

    public TaskManager tasks() {
        return tasks;
    }

    /**
     * True only while the fragment is attached to an activity and added; check this in task
     * callbacks before touching views or getActivity().
     */
    protected boolean isSafe() {
        return (getActivity() != null) && (isAdded());
    }
}
