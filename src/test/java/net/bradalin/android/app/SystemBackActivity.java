package net.bradalin.android.app;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test-side stand-in for the framework's back press, which Robolectric's Activity only finishes:
 * as on a device, back first pops the activity's fragment back stack, and finishes the activity
 * only when that is empty.
 */
@Implements(Activity.class)
public class SystemBackActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fm = activity.getFragmentManager();
        // A saved state would make a fragment transaction throw, so back then finishes the
        // activity without popping.
        if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
            return;
        }
        activity.finish();
    }
}
