package net.bradalin.android.app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.rest.v2.data.Mounts;

/**
 * Hosts SettingsFragment with the server's app config and the user's mounts.
 */
public class SettingsActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Both keys are handed whole to SettingsFragment as its arguments.
     */
    public static final String ARG_APPCONFIG = TAG + ".ARG_APPCONFIG";
    public static final String ARG_MOUNTS = TAG + ".ARG_MOUNTS";

    private static final int REQ_PM_AUTOUPLOAD = 1;
    private static final String[] AUTOUPLOAD_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    public static void start(Activity activity, Map<String, Object> appConfig, Mounts mounts) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // The map must also be Serializable to go into the intent; a map that is not fails this
        // cast.
        intent.putExtra(ARG_APPCONFIG, (Serializable) appConfig);
        intent.putExtra(ARG_MOUNTS, mounts);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Auto upload reads the photos and the camera's files: true when that is allowed already;
     * otherwise the permissions are asked for, and upload is switched on once they are granted.
     */
    public boolean requestEnableAutoUpload() {
        for (String p : AUTOUPLOAD_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are asked for even if one is already granted; the answer comes
                // to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, AUTOUPLOAD_PERMISSIONS, REQ_PM_AUTOUPLOAD);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The length check guards indexes 0 and 1, and it relies on AUTOUPLOAD_PERMISSIONS holding
        // exactly these two entries. Upload is switched on only when both are granted.
        if (requestCode == REQ_PM_AUTOUPLOAD && grantResults.length == AUTOUPLOAD_PERMISSIONS.length
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            app.prefs().setMediaUploadEnabled(true);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
