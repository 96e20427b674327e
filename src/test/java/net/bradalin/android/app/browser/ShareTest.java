package net.bradalin.android.app.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.WebEngine;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.app.R;

/** Public links, upload receivers and sharing with other users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShareTest {
    @Rule
    public AppHost host = new AppHost();

    @Before
    public void messenger() throws Exception {
        AppHost.installMessenger();
        new File(host.server.mountDir("m1"), "Inbox").mkdirs();
        Files.writeString(new File(host.server.mountDir("m1"), "doc.pdf").toPath(), "%PDF");
        Files.writeString(new File(host.server.mountDir("m1"), "img.txt").toPath(), "i");
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Null while nothing has been copied, so the waits can poll before the link lands.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private String text(int id) {
        return host.current().getString(id);
    }

    private void openRoot() throws Exception {
        host.signIn();
        host.click("My device");
        host.await("the files", () -> host.texts().contains("doc.pdf"));
    }

    @Test
    public void publicLinkToTheClipboardWithItsPasswordWhenProtected() throws Exception {
        openRoot();
        host.clickInRow("doc.pdf", R.id.share);
        host.click(text(R.string.share_clipboard));
        host.await("the link", () -> clipboard() != null && clipboard().contains("/l/"));
        // The link must exist on the server, not only on the clipboard.
        assertTrue(host.otherClient().mounts().mount("m1").bundle("/").files.stream().anyMatch(f -> f.name.equals("doc.pdf") && f.link != null));

        // commit writes the preference synchronously, so the next share already reads it.
        PreferenceManager.getDefaultSharedPreferences(host.current()).edit().putBoolean("security.password.dl", true).commit();
        host.clickInRow("img.txt", R.id.share);
        host.click(text(R.string.share_clipboard));
        // The link, then " | ", then the password, with no spaces inside either part.
        host.await("the link with its password", () -> clipboard().matches(".*/l/\\S+ \\| \\S+"));
    }

    @Test
    public void uploadReceiverForAFolder() throws Exception {
        openRoot();
        host.longClick("Inbox");
        host.contextAction(R.id.menu_receive);
        host.click(text(R.string.share_clipboard));
        host.await("the receiver", () -> clipboard() != null && clipboard().contains("/r/"));
        Bundle b = host.otherClient().mounts().mount("m1").bundle("/");
        // The clipboard text must start with the short url the server holds for the Inbox
        // receiver.
        assertTrue(b.files.stream().anyMatch(f -> f.name.equals("Inbox") && f.receiver != null && clipboard().startsWith(f.receiver.shortUrl)));
    }

    @Test
    public void shareAFolderWithOtherUsers() throws Exception {
        openRoot();
        host.clickInRow("Inbox", R.id.share);
        host.click(text(R.string.share_internal));
        // Sharing with other users shows up on the server as a mount of type export.
        host.await("the share", () -> host.otherClient().mounts().get().mounts.stream().anyMatch(m -> m.type.equals("export")));
        WebView web = host.await("the sharing page", WebView.class);
        WebEngine engine = new WebEngine(web);
        // The engine can only load the page once the WebView has been asked for a url.
        host.await("the page asked for", () -> shadowOf(web).getLastLoadedUrl() != null);
        engine.load();
        engine.submit(Collections.singletonMap("email", "alex@example.org"));
        assertTrue(engine.page().contains("alex@example.org"));
        host.click(text(R.string.btn_ok));
        // The export shows on Inbox's entry as a non-null mount.
        host.await("the export badge data", () -> host.otherClient().mounts().mount("m1").bundle("/").files.stream()
                .anyMatch(f -> f.name.equals("Inbox") && f.mount != null));
    }
}
