package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.WebEngine;
import net.bradalin.app.R;

/**
 * Connecting a cloud from the mount list, on a tall screen so that more rows of the list are laid
 * out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CloudConnectTest {
    @Rule
    public AppHost host = new AppHost();

    /** Taps the Dropbox row; gives the engine of the connect page once the app has asked for it. */
    private WebEngine connectDropbox() throws Exception {
        host.click(RuntimeEnvironment.getApplication().getString(R.string.list_connect_dropbox));
        CloudConnectActivity connect = host.await(CloudConnectActivity.class);
        WebEngine web = new WebEngine(host.await("the connect page", WebView.class));
        // Returning only after a URL has been loaded means the caller's load() reads the page the
        // app asked for, not an empty view.
        host.await("the page asked for", () -> org.robolectric.Shadows.shadowOf(connect.webview).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void connectDropboxAddsItsMount() throws Exception {
        host.signIn();
        WebEngine web = connectDropbox();
        // The connect page is on the server the app signed in to.
        assertEquals(host.baseUrl + "/places/dropbox/connect", web.load());
        web.submit(Collections.emptyMap());
        host.await("connected", () -> "Dropbox connected".equals(ShadowToast.getTextOfLatestToast()));
        host.await(net.bradalin.android.app.browser.BrowserActivity.class);
        // The mount stands above the "Connect a cloud" group, whose Dropbox row is below it.
        String more = RuntimeEnvironment.getApplication().getString(R.string.list_connect_more);
        host.await("the new mount on the list", () -> {
            List<String> texts = host.texts();
            // Until the "more" row is listed, indexOf gives -1; Math.max turns that into
            // subList(0, 0), which is empty, so the check keeps waiting instead of throwing.
            return texts.subList(0, Math.max(0, texts.indexOf(more))).contains("Dropbox");
        });
    }

    @Test
    public void aRefusedConnectPageAsksToSignInAgain() throws Exception {
        host.signIn();
        // Revoked after sign-in, so the app holds a session that the server refuses when the
        // connect page loads.
        host.server.revokeTokens();
        connectDropbox().load();
        // The sign-in starts over at the intro. The mount list, shown again meanwhile, may fail
        // to load with its own toast, before or after this one.
        host.await(net.bradalin.android.app.intro.IntroActivity.class);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error_authentication_failed)));
    }
}
