/*
 * Launch activity that either hands an activation link to AuthenticateActivity or starts the app.
 * On each resume without a pending link, StartTask checks that the server is reachable and fetches
 * the user's own record, then opens BrowserActivity. An IO failure still opens the browser for
 * offline use. An unauthorized answer runs a blocking auth request on a new thread and, if it
 * succeeds, posts a retry of the start to the main thread. Any other failure shows an error and
 * finishes.
 */
package net.bradalin.android.app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.foundation.ui.MinimalProgressDialog;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ConnectivityChecker;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

public class LoginActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = LoginActivity.class.getName();
    MinimalProgressDialog progress;
    /**
     * Created in onCreate on the main thread, so work posted from the auth thread runs back on the
     * main thread.
     */
    Handler handler;
    /**
     * Holds a matching activation link until onResume forwards it; null means a normal start.
     */
    String activationUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new MinimalProgressDialog(this);

        setContentView(R.layout.activity_login);

        handler = new Handler();

        /* Check if we have got an activation link, which will initiate login on start */
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();

        activationUrl = null;

        // Only a VIEW intent for an https URI on the configured signup host with a path under
        // "/signup/activate" counts as an activation link.
        if (Intent.ACTION_VIEW.equals(action) && uri != null &&
                uri.getScheme().equals("https") &&
                uri.getHost().equals(getResources().getString(R.string.net_bradalin_app_config_signup_link_host)) &&
                uri.getPath().startsWith("/signup/activate")) {
            activationUrl = uri.toString();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this activity repeats the start check.
        if (activationUrl == null) {
            startBradalinApp();
        } else {
            Intent intent = new Intent(this, AuthenticateActivity.class);

            intent.setAction(AuthenticateActivity.ACTION_ACTIVATE_URL);
            intent.putExtra(AuthenticateActivity.ARG_URL, activationUrl);

            startActivity(intent);

            // Cleared so that the next resume, after AuthenticateActivity returns, runs the normal
            // start instead of reopening activation.
            activationUrl = null;
        }
    }

    private void startBradalinApp() {
        tasks().add(new StartTask(this)).execute();
    }

    @Override
    public void onPause() {
        // Dismissed before pausing so the dialog is not left attached to an activity leaving the
        // foreground.
        if (progress.isShowing()) progress.dismiss();
        super.onPause();
    }

    /**
     * Determine the connectivity, authenticate, fetch our first information and
     * launch the applicaton.
     */
    private static class StartTask extends BradalinContextTask<LoginActivity, Void, Self> {
        public StartTask(LoginActivity activity) {
            super(activity, activity);
            showProgress = false;
        }

        @Override
        protected Self doWork(Void... params) throws Exception {
            LoginActivity activity = contextEx();
            // check for server reachability
            if (!ConnectivityChecker.checkHttpEndpoint(activity.app.getServer())) {
                throw new IOException("Server unreachable");
            }

            // Only success matters to onSuccess; the returned Self is not read there.
            return activity.app.api().self().get();
        }

        @Override
        protected void onSuccess(Self result) {
            LoginActivity activity = contextEx();
            Intent intent = new Intent(activity, BrowserActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        protected void onError(Exception err) {
            final LoginActivity activity = contextEx();
            // An IO failure opens the browser in offline mode. When unauthorized, the user
            // authenticates, then the start is retried.
            if (ApiErrors.cause(err) == ApiErrors.IO) {
                Log.i(TAG, "IO error: going to offline mode.");
                Intent intent = new Intent(activity, BrowserActivity.class);
                activity.startActivity(intent);
                activity.finish();
            } else if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                Log.i(TAG, "Unauthorized: need to authenticate.");
                // authRequest blocks until authentication ends, so it runs on a separate thread
                // instead of the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        boolean rv = activity.app.authRequest(activity);
                        if (rv) {
                            // The retry goes through the handler because starting a task must
                            // happen on the main thread.
                            activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.startBradalinApp();
                                }
                            });
                        } else {
                            activity.finish();
                        }
                    }
                }.start();

            } else {
                activity.app().toast(activity, R.string.error_unknown);
                activity.finish();
            }
        }
    }
}
