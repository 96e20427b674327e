package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.WebEngine;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.app.R;
import net.bradalin.stub.StorageServer;

/**
 * Sign-in, sign-out and the start-up routes that depend on a stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public AppHost host = new AppHost();

    private AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    private String accountType() {
        return RuntimeEnvironment.getApplication().getString(R.string.net_bradalin_app_config_account_type);
    }

    @Test
    public void freshStartSignsInAndShowsTheMounts() throws Exception {
        host.signIn();
        // The added account is named by the stub server's user email.
        assertEquals(StorageServer.USER_EMAIL, accounts().getAccountsByType(accountType())[0].name);

        // The next start goes straight to the mounts.
        host.current().finish();
        // Lets the finish take effect before the next launch.
        host.pump();
        host.launch();
        host.await("the mount list", () -> host.texts().contains("My device"));
        // With an account stored, no intro is started.
        assertEquals(0, host.started(IntroActivity.class));
    }

    @Test
    public void wrongPasswordKeepsTheLoginPage() throws Exception {
        WebEngine web = host.signIn("wrong");
        // Lets the refused login page load again before it is read.
        host.pump();
        assertTrue(web.page().contains("Wrong email or password"));
        assertTrue(host.current() instanceof AuthenticateActivity);
        // A refused password adds no account.
        assertEquals(0, accounts().getAccountsByType(accountType()).length);
    }

    @Test
    public void backingOutOfTheIntroCancelsTheSignIn() throws Exception {
        Activity login = host.launch();
        host.await(IntroActivity.class).onBackPressed();
        // The add-account request ends cancelled, and the start that made it gives up.
        host.await("the start to give up", login::isFinishing);
        assertEquals(0, accounts().getAccountsByType(accountType()).length);
    }

    /** Signs in from a fresh start and closes the app again. */
    private void signedIn() throws Exception {
        host.signIn();
        host.current().finish();
        host.pump();
    }

    @Test
    public void unreachableServerOpensTheOfflineBrowser() throws Exception {
        signedIn();
        // With an account stored but no server, the start falls back to the offline browser rather
        // than the sign-in.
        host.server.stop();
        host.launch();
        host.await(BrowserActivity.class);
        host.await("the offline list", () -> host.texts().contains(
                RuntimeEnvironment.getApplication().getString(R.string.empty_files_offline)));
    }

    @Test
    public void revokedSessionAsksToSignInAgain() throws Exception {
        signedIn();
        host.server.revokeTokens();
        // Completes only if the refused session leads the app back through a full sign-in.
        host.signIn();
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartAsksToSignIn() throws Exception {
        host.signIn();
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.await(SettingsActivity.class);
        String logout = host.current().getString(R.string.settings_logout);
        // The list fills after the activity starts; scrolling to the end brings the logout row,
        // the last one, into the laid-out views.
        host.await("the settings", () -> ((ListView) host.current().findViewById(android.R.id.list)).getCount() > 0);
        ListView list = host.current().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        host.await("the logout button", () -> host.texts().contains(logout));
        // The logout click makes the app exit.
        assertTrue(host.exits(() -> host.button(logout).performClick()));

        // The exit schedules an alarm whose intent restarts the app at LoginActivity.
        Intent restart = shadowOf(shadowOf(host.current().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Launched again from a cleared host, the app lands on the intro.
        host.clear();
        host.launch();
        host.await(IntroActivity.class);
    }

    @Test
    public void googleSignInWithoutGoogleServicesFails() throws Exception {
        host.launch();
        host.await(IntroActivity.class).findViewById(R.id.btn_sign_in).performClick();
        AuthenticateActivity auth = host.await(AuthenticateActivity.class);
        WebEngine web = new WebEngine(auth.findViewById(R.id.login_web));
        web.load();
        // Without Google services this sign-in fails with the general authentication toast and
        // closes, adding no account.
        web.follow("Sign in with Google");
        host.await("the failure", () -> auth.getString(R.string.error_authentication_failed)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        host.await("the sign-in closed", () -> auth.isDestroyed());
        assertEquals(0, accounts().getAccountsByType(accountType()).length);
    }

    @Test
    public void createAccountAndActivationLinkLoadTheirPages() throws Exception {
        host.launch();
        host.await(IntroActivity.class).findViewById(R.id.btn_create_account).performClick();
        Activity auth = host.await(AuthenticateActivity.class);
        // The create-account button loads the configured URL directly.
        assertEquals(auth.getString(R.string.net_bradalin_app_config_create_account_url),
                shadowOf((WebView) auth.findViewById(R.id.login_web)).getLastLoadedUrl());
        // Closed and pumped so the next await finds the activity the link opens, not this one.
        auth.finish();
        host.pump();

        String link = "https://" + auth.getString(R.string.net_bradalin_app_config_signup_link_host) + "/signup/activate?token=abc";
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class));
        WebView web = host.await(AuthenticateActivity.class).findViewById(R.id.login_web);
        // The app adds the platform to the link's query: "...activate?token=abc" loads as
        // "...activate?token=abc&platform=android".
        assertEquals(link + "&platform=android", shadowOf(web).getLastLoadedUrl());
    }
}
