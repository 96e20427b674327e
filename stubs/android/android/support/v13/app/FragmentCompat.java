/*
 * Stand-in for the support-v13 FragmentCompat, which no registry serves: only the two permission
 * calls the app makes, handed on to the framework Fragment (API 23 and later).
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Below API 23 the support class reports the results itself, but this stub only calls the
        // framework.
        fragment.requestPermissions(permissions, requestCode);
    }
}
