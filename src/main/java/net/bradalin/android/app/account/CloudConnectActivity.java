/*
 * Links an external cloud to the user's account inside a WebView. start() passes a cloud name and
 * a connect path; onCreate prefixes the server, and InitializeTask loads that page with a
 * bearer-token header. The WebViewClient loads the first off-server navigation itself. It treats a
 * server URL containing "/auth?" as the callback, which ConnectCloudTask replays with the access
 * token and the WebView's cookies for the server. Load errors, a main-frame HTTP 401 and task
 * results all end the activity; 401s also start a new authentication request.
 */
package net.bradalin.android.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import java.net.HttpURLConnection;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.WebViewUtils;
import net.bradalin.app.R;

public class CloudConnectActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = CloudConnectActivity.class.getName();
    /**
     * Extra keys are prefixed with the class name so they cannot clash with other extras in the
     * intent.
     */
    public static final String ARG_URL = TAG + ".ARG_URL";
    public static final String ARG_CLOUD_NAME = TAG + ".ARG_CLOUD_NAME";

    protected String connectUrl;
    protected String cloudName;
    protected WebView webview;

    /**
     * Runs on the ConnectCloudTask worker, never the UI thread. Redirects are not followed, so a
     * 3xx answer from the callback counts as success on its own. Network failures propagate as
     * exceptions to ConnectCloudTask.onError.
     */
    protected boolean finishConnection(String callUrl) throws Exception {
        HttpURLConnection cnx = null;

        try {

            cnx = (HttpURLConnection)(new URL(callUrl)).openConnection();
            cnx.setInstanceFollowRedirects(false);
            cnx.setRequestProperty("Authorization", "Bearer " + app().getAccessToken());
            cnx.setUseCaches(false);

            // Reuses the session cookies the WebView collected for the server during the provider
            // flow, so the callback request belongs to the same session.
            String cookies = CookieManager.getInstance().getCookie(app().getServer());
            cnx.setRequestProperty("Cookie", cookies);

            // Sends the request; any connection failure surfaces here as an exception.
            int code = cnx.getResponseCode();

            // Integer division keeps only the status class: 302 / 100 = 3 returns true, while 404
            // / 100 = 4 returns false.
            if ((code / 100) != 2 && (code / 100) != 3) {
                return false;
            } else {
                return true;
            }

        } finally {
            // Runs on success, failure and exception alike, so the connection is always released.
            if (cnx != null)
                cnx.disconnect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // For example, start(ctx, name, "o") yields the server followed by "/places/o/connect".
        connectUrl = app().getServer() + intent.getStringExtra(ARG_URL);
        cloudName = intent.getStringExtra(ARG_CLOUD_NAME);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webview = new WebView(this);
        // Clears cookies so the connect flow and the later cookie read in finishConnection start
        // without an earlier session's cookies.
        CookieManager.getInstance().removeAllCookie();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        WebViewUtils.fixUserAgent(webview);
        webview.setWebViewClient(new WebViewClient() {
            // Cleared after the first navigation away from the server, so only that one URL is
            // loaded explicitly; later off-server URLs fall through and are loaded by the WebView
            // itself.
            boolean isFirstOutboundRequest = true;
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w(TAG, "Cloud Connect SSL error: " + error.getPrimaryError());
                // Cancels the load instead of proceeding past the certificate error; only a log
                // entry is written and the activity stays open.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Cloud Connect error: " + errorCode + ", " + description + ", " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Code 401 arrives here only when forwarded from onReceivedHttpError; it asks for
                // fresh credentials instead of reporting a cloud failure.
                if (errorCode == 401) {
                    app().toast(CloudConnectActivity.this, getResources().getString(R.string.error_authentication_failed));
                    app().authRequestAsync(CloudConnectActivity.this);
                } else {
                    app().toast(CloudConnectActivity.this, getResources().getString(R.string.external_cloud_connect_fail, cloudName));
                }

                // Every load error closes the activity after its toast.
                finish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP statuses come here, not to onReceivedError; a refused page is handled there.
                if (request.isForMainFrame() && errorResponse.getStatusCode() == 401) {
                    // Only a 401 on the main page closes the activity; other statuses and failed
                    // sub-resources are ignored.
                    onReceivedError(view, 401, errorResponse.getReasonPhrase(), request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that this method took over the URL; false lets
                // it load the URL normally.
                boolean rv = false;

                if (isFirstOutboundRequest && !url.startsWith(app.getServer() + "/")) {
                    isFirstOutboundRequest = false;
                    webview.loadUrl(url);
                    rv = true;

                } else {
                    // A URL on the server containing "/auth?" is the callback, e.g. the server
                    // plus "/x/auth?code=1". The same path on another host does not match.
                    boolean isCallback = (url.indexOf("/auth?") != -1 && url.startsWith(app().getServer() + "/"));

                    if (isCallback) {
                        // The callback goes to finishConnection instead of the WebView, so it is
                        // requested once, with the bearer token attached.
                        tasks().add(new ConnectCloudTask(CloudConnectActivity.this))
                                .execute(url);
                        rv = true;
                    }
                }

                return rv;
            }
        });

        setContentView(webview);

        // The token header is built in the task, and the page is loaded only in onSuccess.
        tasks.add(new InitializeTask(this)).execute();
    }

    public static void start(Context ctx, String cloudName, String origin) {
        Intent intent = new Intent(ctx, CloudConnectActivity.class);

        intent.putExtra(ARG_CLOUD_NAME, cloudName);
        intent.putExtra(ARG_URL, "/places/" + origin + "/connect");

        ctx.startActivity(intent);
    }

    /**
     * Builds the Authorization header map that onSuccess hands to the WebView with the connect
     * URL.
     */
    protected static class InitializeTask extends BradalinContextTask<CloudConnectActivity, Void, Map<String, String>> {
        public InitializeTask(CloudConnectActivity parent) {
            super(parent, parent);

        }

        @Override
        protected Map<String, String> doWork(Void... params) throws Exception {
            Map<String, String> auth = new HashMap<String, String>();
            auth.put("Authorization", "Bearer " + contextEx().app().getAccessToken());
            return auth;
        }

        @Override
        protected void onSuccess(Map<String, String> result) {
            CloudConnectActivity parent = contextEx();
            // Headers given to loadUrl apply to this request only, not to later navigations.
            parent.webview.loadUrl(parent.connectUrl, result);
        }

        @Override
        protected void onError(Exception err) {
            CloudConnectActivity parent = contextEx();

            // An authentication failure starts a new auth request; every error still finishes the
            // activity.
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                parent.app().toast(parent, R.string.error_authentication_failed);
                parent.app().authRequestAsync(parent);
            }

            parent.finish();
        }
    }

    protected static class ConnectCloudTask extends BradalinContextTask<CloudConnectActivity, String, Boolean> {
        public ConnectCloudTask(CloudConnectActivity parent) {
            super(parent, parent);
        }

        /**
         * params[0] is the callback URL caught by shouldOverrideUrlLoading.
         */
        @Override
        protected Boolean doWork(String... params) throws Exception {
            return contextEx().finishConnection(params[0]);
        }

        @Override
        protected void onSuccess(Boolean result) {
            CloudConnectActivity parent = contextEx();

            // A true result means a 2xx or 3xx answer; either way the activity finishes after the
            // toast.
            if (result) {
                parent.app().toast(parent,
                        parent.getResources().getString(R.string.external_cloud_connect_ok, parent.cloudName));
            } else {
                parent.app().toast(parent,
                        parent.getResources().getString(R.string.external_cloud_connect_fail, parent.cloudName));
            }

            parent.finish();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Connecting external cloud failed.", err);

            CloudConnectActivity parent = contextEx();

            // Unauthorized failures start a new authentication request; other failures report the
            // cloud as not connected.
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                parent.app().toast(parent, R.string.error_authentication_failed);
                parent.app().authRequestAsync(parent);
            } else {
                parent.app().toast(parent,
                        parent.getResources().getString(R.string.external_cloud_connect_fail, parent.cloudName));
            }

            parent.finish();
        }
    }
}
