/*
 * Serves as the application base that owns the server connection, the OAuth2 session and the
 * user-facing helpers. onCreate sets up the account manager, preferences, media cache and UI
 * handler, and the other methods rely on those being in place. api() lazily builds one HTTP
 * client, authenticator and Api from the stored base URL under apiMonitor, and copies in a refresh
 * token kept on the system account; setServer, logout and resetApi drop that pair so the next
 * api() rebuilds it. The auth methods move tokens between AccountManager and the authenticator,
 * while the remaining helpers pick storage directories, trim cache directories by age and size,
 * and show toasts and snackbars, posting to the UI thread when called from background threads.
 */
package net.bradalin.android.foundation.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.android.foundation.services.CleanerService;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.api.http.impl.basic.BasicRequest;

public abstract class ABradalinApp extends Application {
    /**
     * One day in milliseconds: 1 * 24 * 3600 * 1000 = 86,400,000, which still fits in int
     * arithmetic before widening to long.
     */
    public static final long CACHE_CLEANER_PERIOD = 1 * 24 * 3600 * 1000;

    /**
     * Read by the request decorator each time a request is decorated, so changing these fields
     * affects later requests without rebuilding the client.
     */
    protected int readTimeout = DEFAULT_READ_TIMEOUT;
    protected int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

	public static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    public static final String OAUTH_SCOPE_PRIVATE = "private";
    public static final String AUTH_TOKEN_TYPE = "oauth";
    public static final String AUTH_USER_EMAIL = "user.email";
    public static final String AUTH_USER_NAME = "user.name";
    public static final String AUTH_USER_ID = "user.id";
    private static final String TAG = ABradalinApp.class.getName();
    public static final String KEY_BRADALIN_AUTHTOKEN = ABradalinApp.class.getName() + ".KEY_BRADALIN_AUTHTOKEN";

    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;

    public static final int DEFAULT_READ_TIMEOUT = 60000;

    protected AccountManager accountManager;
    protected Api api;
    protected BradalinCache cache;
    protected TaskManager tasks;
    protected Handler uiHandler;
    protected OAuth2Authenticator authenticator;
    protected Preferences prefs;

    /**
     * Guards api and authenticator so that lazy creation, reset and access-token reads from
     * different threads see a consistent pair.
     */
    protected Object apiMonitor = new Object();

    /**
     *
     * @param code grant code
     * @return refresh token
     */
    public String exchangeCodeForRefreshToken(String code) throws IOException {
        // Called first so that authenticator exists; the refresh token returned is whatever the
        // authenticator reports once the grant code has been set.
        api();
        authenticator.setGrantCode(code);
        return authenticator.getRefreshToken();
    }


    /**
     *
     * @return Authenticator
     */
    public Authenticator getAuthenticator() throws IOException {
        api();
        return authenticator;
    }

    /**
     * Get refresh_token from Account and invalidate previous token
     *
     * @return AuthToken or null
     */
    public String authFailNotify() {
        String refreshToken = null;
        try {
            Account account = getAccount();
            if (account != null) {
                // The cached token is invalidated before asking again, otherwise AccountManager
                // would just hand back the same rejected token.
                String previousToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);

                accountManager.invalidateAuthToken(getAccountType(), previousToken);

                // With notifyAuthFailure set to true, AccountManager shows a notification and
                // returns null instead of a token when the user has to act, so null here means the
                // user must sign in again.
                refreshToken = accountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
                if (refreshToken != null) {
                    authenticator.setRefreshToken(refreshToken);
                }
            }
        } catch (Exception ex) {
            // Any failure, including one from the blocking call, is logged and reported to the
            // caller as a null token.
            Log.w(TAG, "Failed to notify authorization fail.", ex);
            refreshToken = null;
        }

        return refreshToken;
    }

    /**
     * Async version of ABradalinApp#authFailNotify
     */
    public void authFailNotifyAsync() {
        // authFailNotify blocks on AccountManager, so it runs on a fresh thread that is not the UI
        // thread.
        Thread t = new Thread() {
            public void run() {
                authFailNotify();
            }
        };
        t.start();
    }

    /**
     * Try create and request account with AccountManager
     *
     * @param caller main UI Activity used as context for AccountManager
     * @return true if AuthToken was successfully received, false in other case
     */
    public boolean authRequest(Activity caller) {
        boolean rv = false;

        try {
            Account account = getAccount();

            String refreshToken;

            // With no account yet, addAccount starts the account-creation flow from the caller,
            // and the new token is read from the bundle under this app's own key rather than the
            // standard one.
            if (account == null) {
                AccountManagerFuture<Bundle> result = accountManager.addAccount(getAccountType(), AUTH_TOKEN_TYPE, null, null, caller, null, null);
                Bundle bundle = result.getResult();
                refreshToken = bundle.getString(KEY_BRADALIN_AUTHTOKEN);
            } else {
                String previousToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);

                accountManager.invalidateAuthToken(getAccountType(), previousToken);

                AccountManagerFuture<Bundle> result = accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, caller, null, null);

                // For an existing account, the old token is invalidated first so that getAuthToken
                // has to produce a fresh one.
                refreshToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            }

            // Looked up again because addAccount may have just created the account that was
            // missing before.
            account = getAccount();
            if (account != null) {
                if (refreshToken != null) {
                    // Storing the token on the account is what lets api() later seed the
                    // authenticator with it; rv turns true only when an account exists and a token
                    // was received.
                    accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, refreshToken);
                    rv = true;
                }
            } else {
                Log.w(TAG, "No account was found or created.");
            }

        } catch (Exception ex) {
            Log.w(TAG, "Failed to authorize.", ex);
        }
        return rv;
    }

    /**
     *
     * @param caller activity used for the account request; finished when authorization fails
     */
    public void authRequestAsync(final Activity caller) {
        Thread t = new Thread() {
            public void run() {
                if (caller != null) {
                    // authRequest calls AccountManagerFuture.getResult, which blocks and may not
                    // run on the main thread; on failure the toast goes through uiHandler and
                    // finishAffinity closes the caller's task. A null caller does nothing.
                    if (!authRequest(caller)) {
                        toastBg(caller, getResources().getString(R.string.error_authentication_failed));
                        ActivityCompat.finishAffinity(caller);
                    }
                }
            }
        };
        t.start();
    }

    private Client createHttpClient() {
        BasicClient rv = new BasicClient();

        // Every request made through this client gets the current connectTimeout and readTimeout
        // applied.
        rv.setRequestDecorator(new Client.RequestDecorator<BasicRequest>() {
            @Override
            public BasicRequest decorate(BasicRequest r) {
                r.setConnectTimeout(connectTimeout);
                r.setReadTimeout(readTimeout);

                return r;
            }
        });

        return rv;
    }

    public String getAccessToken() {
        synchronized (apiMonitor) {
            try {
                // Null before api() has built the authenticator, after resetApi, or when fetching
                // the token throws IOException.
                if (authenticator == null) {
                    return null;
                }
                return authenticator.getAccessToken();
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Requires onCreate to have run, because prefs supplies the base URL.
     */
    public Api api() throws IOException {
        synchronized (apiMonitor) {
            if (api == null) {
                String url = prefs.getBaseUrl();
                // For base URL B the token endpoint is B/oauth2/token and the API root is
                // B/api/v2; both share the same HTTP client.
                String tokenUrl = url + "/oauth2/token";
                String apiUrl = url + "/api/v2";

                Client httpClient = createHttpClient();
                authenticator = new OAuth2Authenticator(httpClient, tokenUrl, this.getClientId(), this.getClientSecret(), OAUTH_REDIRECT_URI);
                api = new Api(apiUrl, authenticator, httpClient);
            }

            // Checked on every call, not only on creation, so a token stored on the account after
            // the first build is still picked up.
            if (authenticator.getRefreshToken() == null) {
                Account account = getAccount();

                if (account != null) {
                    String token = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
                    if (token != null) {
                        authenticator.setRefreshToken(token);
                    }
                }
            }

            return api;
        }
    }

    private void resetApi() {
        synchronized (apiMonitor) {
            // Dropping both fields makes the next api() rebuild them from the base URL stored at
            // that moment.
            api = null;
            authenticator = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(LocaleUtils.onAttach(base)); }

    public void setServer(String baseUrl) {
        // Nothing happens when the URL is unchanged; otherwise the session is ended and the API is
        // rebuilt for the new server. resetApi also covers the case where no account exists, in
        // which logout does nothing.
        if (!baseUrl.equals(prefs.getBaseUrl())) {
            prefs.setBaseUrl(baseUrl);
            logout();
            resetApi();
        }
    }

    public String getServer() {
        return prefs.getBaseUrl();
    }

	public String getEventStreamUrl() {
		return getServer().replace("https", "wss") + "/events";
	}

    public void logout() {
        Account account = getAccount();
        // Only acts when an account exists; the account itself stays, only its token, the API
        // state and the web cookies are cleared.
        if (account != null) {
            String previousToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);

            accountManager.invalidateAuthToken(getAccountType(), previousToken);

            resetApi();

            CookieManager.getInstance().removeAllCookie();
        }
    }

    public BradalinCache cache() { return cache; }

    public String getAccountType() {
        return getResources().getString(R.string.net_bradalin_app_config_account_type);
    }

    /**
     *
     * @return Account
     */
    public Account getAccount() {
        Account[] as = accountManager.getAccountsByType(getAccountType());
        // With several accounts of this type, the first one returned wins.
        return as.length == 0 ? null : as[0];
    }

    public String getUserEmail() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // Empty string when there is no account; AccountManager returns null when the key was
        // never set on an existing account.
        return account == null ? "" : am.getUserData(account, AUTH_USER_EMAIL);
    }

    public String getUserName() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        return account == null ? "" : am.getUserData(account, AUTH_USER_NAME);
    }

    public String getAccountUserId() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        return account == null ? "" : am.getUserData(account, AUTH_USER_ID);
    }

    public void onCreate() {
        super.onCreate();

        try {
            // A failure is only logged, so cache stays null and cache() returns null.
            cache = new BradalinCache(this, "media", TaskManager.EXECUTOR_MEDIA_CACHE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create media cache.", e);
        }

        // Created on the main thread inside onCreate, so the runnables posted by toastBg and
        // snackBg run on the UI thread.
        uiHandler = new Handler();
        accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        tasks = new TaskManager();

        // Built through an overridable factory so subclasses can supply their own Preferences.
        prefs = createPrefs();

        CleanerService.schedule(this);
    }

    public abstract Intent downloadFailIntent(String mount, String path);

    public abstract Intent uploadFailIntent(String mount, String path);

    public abstract NotificationCompat.Action[] uploadOkActions(String mount, String path);

    public abstract Intent uploadOkIntent(String mount, String path);

    public abstract boolean isConstrainedUploadAllowed(String constraint);

    public String getSomeCacheDir() {
        // External storage may be unavailable, in which case getExternalCacheDir returns null and
        // internal cache storage is used.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        return cacheDir.getAbsolutePath();
    }

    public String getSomeFilesDir() {
        File filesDir = getExternalFilesDir(null);
        if (filesDir == null) {
            filesDir = getFilesDir();
        }
        return filesDir.getAbsolutePath();
    }

    public String getTmpDir() {
        // A "files" subfolder of the chosen cache directory, created if it does not exist yet.
        File dir = new File(getSomeCacheDir() + "/files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public String getSomeDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Recursively fill cleaning queue with files
     *
     * @param path directory path
     * @param q Queue with files to check
     * @return Total size of files in "path" directory
     */
    private long fillCleanQueue(String path, PriorityQueue<File> q) {
        long size = 0;

        File dir = new File(path);
        // listFiles returns null for a path that is not a readable directory, which is counted as
        // size 0.
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += fillCleanQueue(file.getAbsolutePath(), q);
                } else if (file.isFile()) {
                    q.add(file);
                    size += file.length();
                }
            }
        }
        return size;
    }

    public void cleanCachedFiles(String[] dirs, long max) {
        Log.i(TAG, "Cache cleaning started.");

        // Orders files oldest first by modification time; comparing the sign of the difference
        // avoids the overflow that casting a long difference to int could cause.
        PriorityQueue<File> q = new PriorityQueue<>(512, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long d = lhs.lastModified() - rhs.lastModified();

                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });

        long size = 0;

        for (String dir : dirs) {
            size += fillCleanQueue(dir, q);
        }

        long removedCnt = 0;
        long removedSize = 0;

        // Deletes the oldest files until the total fits. Example: files of 60 (oldest), 50 and 40
        // bytes total 150 with max 100; deleting the 60-byte file leaves 90, so the loop stops. An
        // empty queue ends the loop early.
        while (size > max) {
            File file = q.poll();

            if (file == null)
                break;

            removedSize += file.length();
            removedCnt++;

            size -= file.length();
            file.delete();
        }

        Log.i(TAG, "Cache cleaning done: removed " + removedCnt + " files, totalling " + removedSize + " bytes.");
    }

    public void toast(Context ctx, int resId, int length) {
        Toast.makeText(ctx, resId, length).show();
    }

    public void toast(Context ctx, String toast, int length) {
        Toast.makeText(ctx, toast, length).show();
    }

    /**
     * The short overloads default to the long display length.
     */
    public void toast(Context ctx, int resId) {
        toast(ctx, resId, Toast.LENGTH_LONG);
    }

    public void toast(Context ctx, String toast) {
        toast(ctx, toast, Toast.LENGTH_LONG);
    }

    public void toastBg(final Context ctx, final String toast) {
        // Lets a background thread show a toast by handing the work to the UI-thread handler.
        uiHandler.post(new Runnable() {
            public void run() {
                toast(ctx, toast);
            }
        });

    }

    public void toastBg(final Context ctx, final int resId) {
        uiHandler.post(new Runnable() {
            public void run() {
                toast(ctx, resId);
            }
        });
    }

    public void snack(View parent, String msg, int duration, SnackAction action) {
        Snackbar snack = Snackbar.make(parent, msg, duration);
        if(action != null) {
            // The action's name becomes the button label and the action itself handles the click.
            snack.setAction(action.name(), action);
        }
        snack.show();
    }

    public void snack(View parent, int resId, int duration) {
        snack(parent, getResources().getString(resId), duration, null);
    }

    public void snack(View parent, String msg, int duration) {
        snack(parent, msg, duration, null);
    }

    public void snack(View parent, int resId) {
        snack(parent, resId, Snackbar.LENGTH_LONG);
    }

    public void snack(View parent, String toast) {
        snack(parent, toast, Snackbar.LENGTH_LONG);
    }

    public void snackBg(final View parent, final String toast, final int duration, final SnackAction action) {
        uiHandler.post(new Runnable() {
            public void run() {
                snack(parent, toast, duration, action);
            }
        });
    }

    public void snackBg(final View parent, final String toast) {
        snackBg(parent, toast, Snackbar.LENGTH_LONG, null);
    }

    public void snackBg(final View parent, final int resId) {
        // The string resource is resolved on the calling thread; only showing the snackbar is
        // posted to the UI thread.
        final String msg = getResources().getString(resId);

        snackBg(parent, msg, Snackbar.LENGTH_LONG, null);
    }

    public Preferences getPrefs() { return prefs; }

    protected Preferences createPrefs() {
        // Passes no change listener.
        return new Preferences(this, null);
    }

    public String getClientId() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_id);
    }

    public String getClientSecret() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_secret);
    }

    public String getAppName() {
        return prefs.getAppName();
    }

    public void setAppName(String name) {
        prefs.setAppName(name);
    }

    public void resetAppName() {
        prefs.resetAppName();
    }

    /**
     * Bundles a snackbar button label with its click handling so snack can use one object for
     * both.
     */
    public static abstract class SnackAction implements View.OnClickListener {

        public abstract String name();
    }
}
