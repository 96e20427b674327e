/*
 * Switches the app's server using a profile JSON with a "base" URL, an optional "name" and a
 * "version". The profile comes either from a VIEW intent of the profile MIME type, read in
 * onStart, or from a host typed into ProfileUrlDialogFragment. ReadProfileTask reads and parses it
 * off the UI thread, then askProfileSetup asks the user to confirm. Confirming stores the server
 * and app name and, unless the activity was opened from login, relaunches LoginActivity. Each path
 * through the activity ends in finish(), and the profileswitch config flag gates the VIEW path.
 */
package net.bradalin.android.app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A very simple activity that reads the mimetype
 * application/x-bradalin-profile, changes server base on the profile json and
 * restarts application.
 */
public class ProfileSwitchActivity extends BradalinActivity<ABradalinApp> {
    private static final String TAG = ProfileSwitchActivity.class.getName();
    /**
     * Set only by start(); when true, confirming a profile does not relaunch LoginActivity, and
     * onStart does not finish without a profile.
     */
    public final static String ARG_RUN_FROM_LOGIN = TAG + ".RUN_FROM_LOGIN";
    public final static String MIME_BRADALIN_PROFILE = "application/x-bradalin-profile";

    /**
     * JSON keys read in ReadProfileTask.onSuccess: base and version are required, name is
     * optional.
     */
    public final static String PROFILE_ATTR_BASE = "base";
    public final static String PROFILE_ATTR_NAME = "name";
    public final static String PROFILE_ATTR_VERSION = "version";

    // current profile's URI
    String profileUri;

    // set if we were run from login activity
    boolean runFromLogin = false;

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, ProfileSwitchActivity.class);
        intent.putExtra(ARG_RUN_FROM_LOGIN, true);
        ctx.startActivity(intent);
    }

    /**
     * Lines are joined without separators before parsing, which leaves valid JSON intact. An empty
     * stream gives "" and so a JSONException. The stream is closed even on failure, and close
     * errors are ignored.
     */
    private JSONObject readProfileData(InputStream is) throws IOException, JSONException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        try {
            while (true) {
                String l = rd.readLine();
                if (l == null) break;
                sb.append(l);
            }
        } finally {
            try {
                is.close();
            } catch (IOException err) {

            }
        }

        return new JSONObject(sb.toString());
    }


    /**
     * A null appName resets the app name instead of keeping the previous profile's name.
     */
    private void askProfileSetup(final String baseUrl, final String appName, final int version) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_setup_title)
                .setMessage(
                        getResources().getString(R.string.profile_setup_message, baseUrl))
                .setPositiveButton(R.string.profile_setup_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        app().setServer(baseUrl);
                        if (appName != null) {
                            app().setAppName(appName);
                        } else {
                            app().resetAppName();
                        }
                        // Opened with ACTION_MAIN, LoginActivity finds no activation link and runs
                        // its normal start against the new server.
                        if (!runFromLogin) {
                            Intent intent = new Intent(ProfileSwitchActivity.this, LoginActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            startActivity(intent);
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.profile_setup_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The pending URI is read once and then cleared, so a later onStart does not read it
        // again.
        if (profileUri != null) {
            tasks.add(new ReadProfileTask(this)).execute(profileUri);
            profileUri = null;
        } else {
            // With no profile pending, the activity stays open only when it was started from
            // login.
            if (!runFromLogin) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = intent.getData();

        runFromLogin = intent.getBooleanExtra(ARG_RUN_FROM_LOGIN, false);

        // Flavours without the profile switch flag close the activity here.
        if (!getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
            Log.w(TAG, "Attempted a profile switch on a flavour not allowed to do so.");
            finish();
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            // A VIEW intent of any other type, or with the flag off, only finishes the activity.
            if (type != null && MIME_BRADALIN_PROFILE.equals(type) && getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
                profileUri = uri.toString();
            } else {
                finish();
            }
        } else {
            // Any non-VIEW launch asks the user for a host instead.
            ProfileUrlDialogFragment.create().show(getFragmentManager(), ProfileUrlDialogFragment.TAG);
        }
    }

    /**
     * Read profile data from the supplied URI whether it is external.
     */
    private static class ReadProfileTask extends BradalinContextTask<ProfileSwitchActivity, String, JSONObject> {
        public ReadProfileTask(ProfileSwitchActivity parent) {
            super(parent, parent);
        }

        @Override
        protected JSONObject doWork(String... params) throws IOException, JSONException {
            ProfileSwitchActivity parent = contextEx();
            JSONObject profile;

            // Local file and content URIs are opened through the ContentResolver; anything else is
            // opened as a network URL.
            if (params[0].startsWith("file://") || params[0].startsWith("content://")) {
                Uri uri = Uri.parse(params[0]);

                profile = parent.readProfileData(parent.getContentResolver().openInputStream(uri));
            } else {
                URL url = new URL(params[0]);
                profile = parent.readProfileData(url.openStream());
            }

            return profile;
        }

        @Override
        protected void onError(Exception err) {
            ProfileSwitchActivity parent = contextEx();
            // IO and parse failures get their own toast; any other exception only finishes the
            // activity.
            if (err instanceof IOException) {
                Log.w(TAG, "Failed to read profile.", err);
                parent.app().toast(parent, R.string.profile_setup_io_error);
            } else if (err instanceof JSONException) {
                Log.w(TAG, "Failed to parse profile.", err);
                parent.app().toast(parent, R.string.profile_setup_bad_profile);
            }
            parent.finish();
        }

        @Override
        protected void onSuccess(JSONObject result) {
            ProfileSwitchActivity parent = contextEx();

            if (result != null) {
                try {
                    // getString and getInt throw JSONException when base or version is missing,
                    // and optString returns null for a missing name. For example, a profile with
                    // base and version but no name confirms with a reset app name.
                    parent.askProfileSetup(result.getString(ProfileSwitchActivity.PROFILE_ATTR_BASE), result.optString(ProfileSwitchActivity.PROFILE_ATTR_NAME, null), result.getInt(ProfileSwitchActivity.PROFILE_ATTR_VERSION));
                } catch (JSONException ex) {
                    Log.w(TAG, "Failed to parse profile.", ex);
                    parent.app().toast(parent, R.string.profile_setup_bad_profile);
                    parent.finish();
                }
            } else {
                Log.w(TAG, "Failed to read profile.");
                parent.app().toast(parent, R.string.profile_setup_bad_profile);
                parent.finish();
            }
        }
    }

    public static class ProfileUrlDialogFragment extends BradalinDialogFragment<BradalinApp> {
        public static final String TAG = ProfileUrlDialogFragment.class.getName();

        public static ProfileUrlDialogFragment create() {
            return new ProfileUrlDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The activity exists only to host this dialog, so cancelling it also closes the
            // activity.
            dialog.dismiss();
            // The activity is there for the dialog alone.
            getActivity().finish();
        }

        private Dialog dialog() {
            final ProfileSwitchActivity activity = (ProfileSwitchActivity) getActivity();
            View view = activity.getLayoutInflater().inflate(R.layout.frag_profile_url, null);
            final EditText text = (EditText) view.findViewById(R.id.profile_url);
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.profile_url_title)
                    .setView(view)
                    .setPositiveButton(R.string.profile_url_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text becomes the host of an https URL with the path
                            // "/profile"; it is not trimmed or checked beyond being non-empty.
                            String url = "https://" + text.getText().toString() + "/profile";
                            activity.tasks.add(new ReadProfileTask(activity)).execute(url);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.profile_url_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            activity.finish();
                        }
                    }).create();

            // OK waits for a host, as the text watcher below keeps it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Buttons exist only once the dialog is shown, so the initial enabled state is
                    // set here; the watcher handles later edits.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(text.getText().length() > 0);
                }
            });

            // Keeps the soft keyboard open so the host can be typed straight away.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            text.addTextChangedListener(new TextWatcher() {
                private void validate() {
                    (dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setEnabled(isValid());
                }

                // Any non-empty text counts as valid; the host is not checked for format.
                private boolean isValid() {
                    return text.getText().toString().length() > 0;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validate();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            return dialog;
        }
    }

}
