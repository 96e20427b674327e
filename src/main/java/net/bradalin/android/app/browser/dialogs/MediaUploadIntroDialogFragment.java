/*
 * Lets the user turn on media upload and backup, and choose a Wi-Fi-only setting, then saves the
 * choices to the app preferences. The switches start from the stored preferences. The upload
 * switch enables or disables the other two, and turning upload off clears backup. OK writes the
 * preferences and, when upload or backup is checked, tells the hosting activity. Mounts and app
 * config travel through the arguments and are used only to set the default upload location.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.AutouploadUtils;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MediaUploadIntroDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = MediaUploadIntroDialogFragment.class.getName();
    private static final String ARG_MOUNTS = TAG + ".ARG_MOUNTS";
    private static final String ARG_APPCONFIG = TAG + ".ARG_APPCONFIG";
    Mounts mounts;
    Map<String, Object> appConfig;

    Switch upload;
    Switch backup;
    Switch wifi;

    MediaUploadIntroDialogCallbacks callbacks;

    public static MediaUploadIntroDialogFragment create(Mounts mounts, Map<String, Object> appConfig) {
        MediaUploadIntroDialogFragment rv = new MediaUploadIntroDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MOUNTS, mounts);
        // Map is not Serializable as a type, so the map passed in must be a Serializable
        // implementation or this cast throws ClassCastException.
        args.putSerializable(ARG_APPCONFIG, (Serializable)appConfig);
        rv.setArguments(args);
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (Map<String, Object>)getArguments().getSerializable(ARG_APPCONFIG);
        mounts = (Mounts)getArguments().getSerializable(ARG_MOUNTS);
    }

    @Override
    protected void onAttachDo(Context activity) {
        // The callback is the host context, not a target fragment; create() sets no target.
        if (activity instanceof MediaUploadIntroDialogCallbacks) {
            callbacks = (MediaUploadIntroDialogCallbacks) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
     }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closing without OK saves nothing and notifies no one.
        dialog.dismiss();
    }

    private void apply() {
        // Wi-Fi-only is always written, while upload and backup are only ever switched on here; an
        // unchecked switch leaves its stored value as it was.
        app().prefs().setMediaUploadWifiOnly(wifi.isChecked());
        if (upload.isChecked()) {
            // The default upload location is set before upload is marked enabled.
            new AutouploadUtils(app(), mounts, appConfig).setDefaultAutoUploadLocation();
            app().prefs().setMediaUploadEnabled(true);
        }
        if (backup.isChecked()) {
            app().prefs().setMediaBackupEnabled(true);
        }
    }

    private Dialog dialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_media_upload_intro, null);
        upload = (Switch)v.findViewById(R.id.media_upload_enable);
        upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning upload off disables both switches and unchecks backup, but wifi keeps
                // its checked state.
                backup.setEnabled(b);
                wifi.setEnabled(b);
                if (!b) {
                    backup.setChecked(false);
                }
            }
        });
        // This listener refers to backup and wifi, which are assigned below; it is safe because it
        // first fires at the setChecked after them.
        backup = (Switch)v.findViewById(R.id.media_upload_backup);
        wifi = (Switch)v.findViewById(R.id.media_upload_wifi);

        upload.setChecked(app().prefs().isMediaUploadEnabled());
        // Backup is restored after upload, so its stored value wins over any change the upload
        // listener made.
        backup.setChecked(app().prefs().isMediaBackupEnabled());
        wifi.setChecked(app().prefs().isMediaUploadWifiOnly());

        // setChecked fires the listener only when the state actually changes, so the enabled
        // states are set directly to cover the case where upload already held the loaded value.
        backup.setEnabled(upload.isChecked());
        wifi.setEnabled(upload.isChecked());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setPositiveButton(R.string.media_upload_intro_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    apply();

                    // apply() runs first, so the preferences are saved before the activity hears
                    // about them.
                    if ((backup.isChecked() || upload.isChecked()) && callbacks != null) {
                        callbacks.onMediaUploadIntroDone();
                    }

                    dialogInterface.dismiss();
                }
            })
            .setView(v);

        return builder.create();
    }


    public interface MediaUploadIntroDialogCallbacks {
        void onMediaUploadIntroDone();
    }
}
