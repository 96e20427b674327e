/*
 * Dialog fragment base that caches the typed application object on attach and then calls the
 * onAttachDo hook, from whichever onAttach overload the running API level invokes.
 */
package net.bradalin.android.foundation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;

import net.bradalin.android.foundation.app.ABradalinApp;

abstract public class BradalinDialogFragment<A extends ABradalinApp> extends DialogFragment {
    A app;

    /**
     * Empty hook for subclasses; app is already set when it runs.
     */
    protected void onAttachDo(Context activity) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Unchecked cast: a ClassCastException follows if the application is not of type A.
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

}
