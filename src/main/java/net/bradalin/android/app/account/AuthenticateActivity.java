/*
 * Runs account sign-in by showing an intro screen and then an embedded WebView that loads either
 * the server's OAuth2 authorization page or a signup page. WebViewClient callbacks watch each
 * navigation: a redirect to the OAuth redirect URI yields an authorization code, which LoginAsync
 * exchanges for a refresh token before loading the user profile and storing both in
 * AccountManager. When Google sign-in is on, a navigation toward accounts.google.com becomes
 * native Google sign-in. Its server auth code goes back through the WebView to the server's Google
 * callback together with the saved state parameter. The Google client flags survive recreation
 * through the saved instance state bundle.
 */
package net.bradalin.android.app.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.net.URLEncoder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.MinimalProgressDialog;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.android.foundation.util.WebViewUtils;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

public class AuthenticateActivity extends AccountAuthenticatorActivity
		implements IBradalinActivity,
			GoogleApiClient.OnConnectionFailedListener,
			GoogleApiClient.ConnectionCallbacks {
	private static final String TAG = AuthenticateActivity.class.getName();

	/**
	 * With this intent action, the ARG_URL extra becomes startUrl and the intro screen is skipped.
	 * The URL must already carry a query string, because loadLoginWebView appends
	 * "&platform=android" to it.
	 */
	public static final String
		ACTION_ACTIVATE_URL = TAG+".ACTION_ACTIVATE_URL",
		ARG_URL = TAG+".ARG_URL";

	/**
	 * REQ_ codes tag startActivityForResult calls. RESULT_CREATE_ACCOUNT and RESULT_LOGIN are the
	 * intro results that onActivityResult acts on, and any other intro result cancels
	 * authentication.
	 */
	public static final int
		REQ_INTRO_COMMAND = 181,
		RESULT_CREATE_ACCOUNT = 101,
		RESULT_LOGIN = 102,
		REQ_GOOGLE_SIGN_IN = 42;

	/**
	 * In the login client, a finished page whose URL matches this pattern is shown and raises an
	 * authentication-failed toast.
	 */
	private static final String URL_LOGIN_ERROR_RE = ".*/error/user/.*";

	private static final boolean WEBVIEW_DEBUG = false;

	// saved state keys
	private static final String
		KEY_GAC_IS_RESOLVING = "gac_is_resolving",
		KEY_GAC_SHOULD_RESOLVE = "gac_should_resolve",
		KEY_GAC_STATE = "gac_state",
		KEY_GAC_ENABLED = "gac_enabled";

	BradalinApp app;
	WebView web;
	String startUrl;
	TaskManager tasks = new TaskManager();
	/**
	 * Regex from resources that marks the login page, checked in onPageFinished.
	 */
	String loginre;
	/**
	 * URL prefix that restarts a forced login when navigated to. An empty string disables the
	 * check.
	 */
	String loginrestart;
	/**
	 * When true, reaching the login page reloads it once with force=true.
	 */
	boolean loginforce;
	MinimalProgressDialog progress;
	/**
	 * URLs matching this pattern set simobilLogin, which stops Google URLs from being diverted to
	 * native sign-in.
	 */
	String simobilre;

	// google auth client if available
	GoogleApiClient gac;

	// google auth client is currently resolving a connection failure
	boolean gacIsResolving;

	// google auth client should resolve connection failures
	boolean gacShouldResolve;

	// the gac_state if available
	String gacState;

	// true if google sign in may be used
	boolean gacEnabled;

	@Override
	public ABradalinApp app() {
		return app;
	}

	@Override
	public TaskManager tasks() {
		return tasks;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleUtils.onAttach(base));
	}

	/**
	 * Both the runtime flag and the resource switch must be true. gacEnabled is cleared only after
	 * a permanent Google connection error, or when a saved false value is restored.
	 */
	protected boolean isGoogleSignInEnabled() {
		return gacEnabled && getResources().getBoolean(R.bool.net_bradalin_app_config_googlesignin);
	}

	/**
	 * Builds the authorization URL and loads it. For example, a startUrl of ".../auth?x=1" with
	 * force becomes ".../auth?x=1&platform=android&force=true". The default URL asks for a code
	 * through the out-of-band redirect URI.
	 */
	protected void loadLoginWebView(boolean force)
	{
		// The dialog is not shown on an activity that is already finishing.
		if (!progress.isShowing() && !this.isFinishing())
			progress.show();

		String authUrl;

		if (startUrl != null) {
			authUrl = startUrl + "&platform=android";
			// startUrl is consumed once, so later reloads fall back to the default authorization
			// URL. These include the forced reload and the restart prefix.
			startUrl = null;
		}
		else {
			authUrl = app.getServer() + "/oauth2/auth?redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code" +
					"&client_id=" + app.getClientId() + "&scope=private&platform=android";
		}

		if (force)
			authUrl += "&force=true";

		web.loadUrl(authUrl);
	}

	protected void loadSignupWebView() {
		if (!progress.isShowing())
			progress.show();

		web.loadUrl(getResources().getString(R.string.net_bradalin_app_config_create_account_url));
	}

	/**
	 * Sends the Google server auth code to the server's Google callback with the WebView hidden.
	 * The pages that follow go through whichever WebViewClient is installed.
	 */
	protected void loadGoogleWebView(String accessToken, String accessState) {
		if (!progress.isShowing())
			progress.show();

		// urlencode the token
		try {
			accessToken = URLEncoder.encode(accessToken, "UTF-8");
		}
		catch (Exception ex) {
			// If encoding fails, the raw token is still sent.
			Log.w(TAG, "GAC: auth code encoding failed.", ex);
		}

		String url = app.getServer() + "/login/google/callback?code=" + accessToken + "&native=true";

		if (accessState != null) {
			url += "&state=" + Uri.encode(accessState);
		}

		web.setVisibility(View.INVISIBLE);
		web.loadUrl(url);
	}

	/**
	 * Returns false when the Google URL has no state parameter, so the WebView loads it itself.
	 * Returns true to consume the navigation and open native sign-in, whose result arrives in
	 * onActivityResult under REQ_GOOGLE_SIGN_IN. gac is built only when Google sign-in is enabled,
	 * and every caller checks that first.
	 */
	protected boolean startNativeGoogleLogin(String url) {
		try {
			String state = Uri.parse(url).getQueryParameter("state");

			if (state == null) {
				return false;
			}

			// save the in-server oauth2 state
			gacState = state;
		}
		catch (Exception ex) {
			Log.w(TAG, "GAC: state reading failed.", ex);
			gacState = null;
			return false;
		}

		if (!progress.isShowing())
			progress.show();

		hideWebView();

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(gac);
		startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN);

		return true;
	}

	/**
	 * Always returns true, so the redirect URL itself is never loaded. The caller then sets
	 * authComplete, which makes onPageFinished ignore later pages. A redirect with neither a code
	 * nor access_denied does nothing else.
	 */
	protected boolean finishLogin(String newurl) {
		if (newurl.contains("?code=")) {
			// we have success, convert into problem less uri
			String query = "http://localhost/"
					+ newurl.substring(ABradalinApp.OAUTH_REDIRECT_URI.length());

			Uri params = Uri.parse(query);
			String code = params.getQueryParameter("code");

			if (code != null) {
				// Adding the task to tasks lets onPause cancel it.
				tasks.add(new LoginAsync(this)).execute(code);
			}
			hideWebView();
		} else if (newurl.contains("error=access_denied")) {
			// ACCESS DENIED by the user
			app.toastBg(this,
					R.string.error_authentication_failed);
			hideWebView();
			// Cookies are cleared so a retry starts without the denied session.
			CookieManager.getInstance().removeAllCookie();
		}

		return true;
	}

	/**
	 * Installs a fresh client, so its flags start false each time this runs, for example after
	 * switching from signup.
	 */
	protected void prepareLoginWebView() {
		WebSettings settings;

		web.setVerticalScrollBarEnabled(true);
		web.setHorizontalScrollBarEnabled(true);
		settings = web.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			// Set after a forced reload, so that the page is revealed only when the reloaded page
			// finishes.
			boolean showOnNextPage;
			boolean authComplete;
			boolean simobilLogin;

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (authComplete)
					return;

				// Only the first matching branch runs, in this order: a pending reveal, the login
				// page (forced once if loginforce), a simobilre page (left as is but flagged), and
				// otherwise reveal plus an error-page check.
				if (showOnNextPage) {
					showWebView();
					showOnNextPage = false;
				} else if (url.matches(loginre)) {
					simobilLogin = false;
					// force=true goes to the URL, and the page stays hidden until the reloaded
					// page finishes.
					if (loginforce) {
						loadLoginWebView(true);
						showOnNextPage = true;
					} else {
						showWebView();
					}
				} else if (url.matches(simobilre)) {
					simobilLogin = true;
				} else {
					showWebView();
					if (url.matches(URL_LOGIN_ERROR_RE)) {
						app.toastBg(AuthenticateActivity.this,
								R.string.error_authentication_failed);
					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Log.w(TAG, "Login SSL error: " + error.getPrimaryError());
				// Any SSL error aborts the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.w(TAG, "Login error: " + errorCode + ", " + description + ", " + failingUrl);
				hideWebView();
				app.toastBg(AuthenticateActivity.this,
						R.string.error_network_failed);
				// The page is hidden and a network toast shown before default handling.
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newurl) {
				// Checks run in this order: Google diversion, then the restart prefix, then the
				// redirect. Returning true keeps the WebView from loading the URL, and false lets
				// it load normally.
				if (isGoogleSignInEnabled() && newurl.contains("accounts.google.com") && !simobilLogin) {
					return startNativeGoogleLogin(newurl);
				} else if ((loginrestart.length() > 0)
						&& newurl.startsWith(loginrestart)) {
					loadLoginWebView(true);
					return true;
				} else if (newurl.startsWith(ABradalinApp.OAUTH_REDIRECT_URI)) {
					authComplete = finishLogin(newurl);
					return authComplete;
				}
				return false;
			}

		});

	}

	/**
	 * Signup client: every finished page is shown, and the simobilLogin flag is tracked as in the
	 * login client. The restart prefix swaps in the login client before a forced login, so a later
	 * code redirect reaches finishLogin.
	 */
	protected void prepareSignupWebView() {
		WebSettings settings;

		web.setVerticalScrollBarEnabled(true);
		web.setHorizontalScrollBarEnabled(true);
		settings = web.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			boolean simobilLogin;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (url.matches(loginre)) {
					simobilLogin = false;
				} else if (url.matches(simobilre)) {
					simobilLogin = true;
				}

				showWebView();
			}

			@Override
			public void onReceivedSslError(WebView view,
										   SslErrorHandler handler, SslError error) {
				Log.w(TAG, "Login SSL error: " + error.getPrimaryError());
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Log.w(TAG, "Login error: " + errorCode + ", " + description + ", " + failingUrl);
				hideWebView();
				app.toastBg(AuthenticateActivity.this,
						R.string.error_network_failed);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newurl) {
				if (isGoogleSignInEnabled() && newurl.contains("accounts.google.com") && !simobilLogin) {
					return startNativeGoogleLogin(newurl);
				} else if ((loginrestart.length() > 0)
						&& newurl.startsWith(loginrestart)) {
					prepareLoginWebView();
					loadLoginWebView(true);
					return true;
				}
				return false;
			}

		});

	}

	/**
	 * Slides the WebView up from its own height over 200 ms, but only when it is not already
	 * visible. setListener(null) is needed because the view's animator keeps hideWebView's
	 * listener, which would otherwise set INVISIBLE when this animation ends.
	 */
	protected void showWebView() {
		progress.hide();
		if (web.getVisibility() != View.VISIBLE) {
			web.setTranslationY(web.getHeight());
			web.setVisibility(View.VISIBLE);
			web.animate().translationY(0).setDuration(200).setListener(null).start();
		}
	}

	/**
	 * Slides the view down by its height and makes it INVISIBLE only after the animation ends. The
	 * progress dialog is hidden as well.
	 */
	protected void hideWebView() {
		progress.hide();
		web.animate().translationY(web.getHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				web.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	/**
	 * REQ_GOOGLE_SIGN_IN also tags connection resolutions started in onConnectionFailed, so their
	 * results enter the same branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (isGoogleSignInEnabled() && requestCode == REQ_GOOGLE_SIGN_IN) {
			// we received a google+ login result
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess()) {
				// we've got the token and can authenticate
				// with the local server
				GoogleSignInAccount acct = result.getSignInAccount();

				// gacState carries the server's OAuth2 state that startNativeGoogleLogin read, and
				// it is null if none was saved.
				loadGoogleWebView(acct.getServerAuthCode(), gacState);
			} else {
				// authentication failed
				app().toast(this, R.string.error_authentication_failed);
				finish();
			}
		} else if (requestCode == REQ_INTRO_COMMAND) {
			if (resultCode == RESULT_CREATE_ACCOUNT) {
				prepareSignupWebView();
				loadSignupWebView();
			} else if (resultCode == RESULT_LOGIN) {
				prepareLoginWebView();
				loadLoginWebView(getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce));
			} else {
				// A cancel is reported through the authenticator result bundle with
				// ERROR_CODE_CANCELED, while the activity result itself is RESULT_OK.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt(AccountManager.KEY_ERROR_CODE,
						AccountManager.ERROR_CODE_CANCELED);
				bundle.putString(AccountManager.KEY_ERROR_MESSAGE, getResources()
						.getString(R.string.error_authentication_failed));

				intent.putExtras(bundle);
				setAccountAuthenticatorResult(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			// fallback to super
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Saves the flags only when Google sign-in is enabled. KEY_GAC_STATE is removed when null so
	 * that onCreate restores null.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (isGoogleSignInEnabled()) {
			outState.putBoolean(KEY_GAC_IS_RESOLVING, gacIsResolving);
			outState.putBoolean(KEY_GAC_SHOULD_RESOLVE, gacShouldResolve);

			if (gacState != null) {
				outState.putString(KEY_GAC_STATE, gacState);
			} else {
				outState.remove(KEY_GAC_STATE);
			}

			outState.putBoolean(KEY_GAC_ENABLED, gacEnabled);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authenticate);

		web = (WebView) findViewById(R.id.login_web);
		WebViewUtils.fixUserAgent(web);

		app = (BradalinApp) getApplication();
		// Set before the first check so that check depends only on the resource switch. A saved
		// false value may then turn it off.
		gacEnabled = true;

		if (isGoogleSignInEnabled()) {
			// load gac flags
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_IS_RESOLVING)) {
				gacIsResolving = savedInstanceState.getBoolean(KEY_GAC_IS_RESOLVING);
			} else {
				gacIsResolving = false;
			}

			if (savedInstanceState!= null && savedInstanceState.containsKey(KEY_GAC_SHOULD_RESOLVE)) {
				gacShouldResolve = savedInstanceState.getBoolean(KEY_GAC_SHOULD_RESOLVE);
			} else {
				gacShouldResolve = false;
			}

			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_STATE)) {
				gacState = savedInstanceState.getString(KEY_GAC_STATE);
			} else {
				gacState = null;
			}

			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_ENABLED)) {
				gacEnabled = savedInstanceState.getBoolean(KEY_GAC_ENABLED);
			}
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		if (ACTION_ACTIVATE_URL.equals(action)) {
			startUrl = intent.getStringExtra(ARG_URL);
		}

		progress = new MinimalProgressDialog(this);

		loginre = getResources().getString(R.string.net_bradalin_app_config_loginregexp);
		simobilre = "^https://prijava.simobil.si/.*";
		loginrestart = getResources().getString(R.string.net_bradalin_app_config_loginrestart);
		loginforce = getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce);

		if (isGoogleSignInEnabled()) {
			// Configure sign-in to get an access token
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE))
					.requestServerAuthCode(getResources().getString(R.string.net_bradalin_app_config_google_server_client_id))
					.build();

			gac = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addScope(new Scope(Scopes.PROFILE))
					.addScope(new Scope(Scopes.EMAIL))
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
		}

		// Cookies are cleared on every create, so the server page starts with no prior session.
		CookieManager.getInstance().removeAllCookie();

		// An activation URL goes straight to the login page, while other launches show the intro
		// screen first.
		if (startUrl != null) {
			prepareLoginWebView();
			loadLoginWebView(getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce));
		} else {
			Intent introIntent = new Intent(this, IntroActivity.class);
			startActivityForResult(introIntent, REQ_INTRO_COMMAND);
		}
	}

	/**
	 * Back never closes the activity directly but reopens the intro screen. The intro's result
	 * then decides between signup, login and cancel.
	 */
	@Override
	public void onBackPressed()
	{
		if (web.getVisibility() == View.VISIBLE) {
			hideWebView();
		}

		Intent intent = new Intent(this, IntroActivity.class);
		startActivityForResult(intent, REQ_INTRO_COMMAND);
	}

	@Override
	public void onPause() {
		// dismiss instead of hide, so the dialog does not outlive the paused window.
		if (progress.isShowing())
			progress.dismiss();
		// Cancels pending LoginAsync tasks, so a login interrupted by pausing does not complete.
		tasks.cancel();
		super.onPause();
	}

	/**
	 * Returns true for the listed service, configuration and permission error codes and false for
	 * any other code.
	 */
	private boolean isPermanentConnectionError(ConnectionResult connectionResult) {
		boolean permanent = false;

		switch (connectionResult.getErrorCode()) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
			case ConnectionResult.DEVELOPER_ERROR:
			case ConnectionResult.API_UNAVAILABLE:
			case ConnectionResult.SERVICE_UPDATING:
			case ConnectionResult.SERVICE_MISSING_PERMISSION:
				permanent = true;
				break;
		}

		return permanent;
	}

	/**
	 * Acts only when no resolution is running and resolving is wanted, and otherwise hides the
	 * view and finishes. A resolvable error starts resolution. A permanent error turns Google
	 * sign-in off and falls back to the plain web login, and any other error ends with a toast.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (!gacIsResolving && gacShouldResolve) {
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(this, REQ_GOOGLE_SIGN_IN);
					// The flag is set only after the resolution started without an exception.
					gacIsResolving = true;
				} catch (IntentSender.SendIntentException ex) {
					Log.w(TAG, "GAC: Failed to resolve connection result.", ex);
				}
			} else {
				if (isPermanentConnectionError(connectionResult)) {
					// log
					Log.w(TAG, "GAC: permanent connection error: " + connectionResult.getErrorCode());

					// continue without google sign in
					gacEnabled = false;
					loadLoginWebView(false);
					showWebView();
				} else {
					// no resolution, unpermanent error
					app.toastBg(this, R.string.error_authentication_failed);
					gacShouldResolve = false;
					hideWebView();
					finish();
				}
			}
		} else {
			hideWebView();
			finish();
		}
	}

	/**
	 * Clears the resolve request and the saved server state, so a later connection failure
	 * finishes the activity through the else branch of onConnectionFailed.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// disable further gac login requests, until further user input
		gacShouldResolve = false;

		// reset gac state
		gacState = null;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// nothing to do
	}

	/**
	 * Pairs the refresh token with the profile fetched using it, passed from doWork to onSuccess.
	 */
	private static class LoginResult {

		public LoginResult(String token, Self info) {
			this.token = token;
			this.info = info;
		}

		String token;
		Self info;

	}

	private static class LoginAsync extends
			BradalinContextTask<AuthenticateActivity, String, LoginResult> {

		public LoginAsync(AuthenticateActivity a) {
			super(a, a);
		}

		/**
		 * Exchanges the code from params[0] for a refresh token, then loads the user profile
		 * through the app API. Returns null without calling the API when the exchange yields no
		 * token. A thrown IOException or JsonException leads to onError.
		 */
		@Override
		protected LoginResult doWork(String... params) throws IOException,
				JsonException {
			ABradalinApp app = contextEx().app();
			String token = app.exchangeCodeForRefreshToken(params[0]);
			LoginResult result = null;

			if (token != null) {
				Self info = app.api().self().get();
				result = new LoginResult(token, info);
			}

			return result;
		}

		/**
		 * Reports a cancel exactly like an intro cancel, then hides the WebView and closes.
		 */
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Login failed.", err);
			AuthenticateActivity a = contextEx();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt(AccountManager.KEY_ERROR_CODE,
					AccountManager.ERROR_CODE_CANCELED);
			bundle.putString(AccountManager.KEY_ERROR_MESSAGE, a.getResources()
					.getString(R.string.error_authentication_failed));

			intent.putExtras(bundle);
			a.setAccountAuthenticatorResult(bundle);
			a.setResult(RESULT_OK, intent);
			a.hideWebView();
			a.finish();
		}

		@Override
		protected void onSuccess(LoginResult result) {
			AuthenticateActivity a = contextEx();
			AccountManager am = (AccountManager) a
					.getSystemService(Context.ACCOUNT_SERVICE);

			Account account = null;
			// The first existing account of the app's type is reused. A new one named by the
			// profile email is added only when none exists.
			Account[] accounts = am.getAccountsByType(a.app.getAccountType());
			if (accounts.length > 0)
				account = accounts[0];

			if (account == null) {
				account = new Account(result.info.email,
						a.app.getAccountType());
				am.addAccountExplicitly(account, null, null);
				// After the explicit add, the account object comes from app.getAccount() rather
				// than the locally built one.
				account = a.app.getAccount();
			}

			am.setUserData(account, ABradalinApp.AUTH_USER_EMAIL, result.info.email);
			am.setUserData(account, ABradalinApp.AUTH_USER_ID, result.info.id);
			// The display name is first and last name joined by one space.
			am.setUserData(account, ABradalinApp.AUTH_USER_NAME, result.info.firstName + " "
					+ result.info.lastName);
			// The refresh token is stored under the app's token type and also returned in the
			// result bundle below.
			am.setAuthToken(account, ABradalinApp.AUTH_TOKEN_TYPE, result.token);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// These keys give the AccountManager caller the account name, type and token.
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, result.info.email);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
					a.app.getAccountType());
			bundle.putString(AccountManager.KEY_AUTHTOKEN, result.token);
			bundle.putString(ABradalinApp.KEY_BRADALIN_AUTHTOKEN, result.token);

			intent.putExtras(bundle);
			a.setAccountAuthenticatorResult(bundle);
			a.setResult(RESULT_OK, intent);
			a.finish();

		}

	}
}
