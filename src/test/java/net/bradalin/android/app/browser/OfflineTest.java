package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.SystemSyncManager;
import net.bradalin.api.rest.v2.data.Files.UploadOptions;
import net.bradalin.app.R;

/** Files kept on the device: marking them, the sync that fetches and refreshes them, and their list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OfflineTest {
    @Rule
    public AppHost host = new AppHost();

    private String text(int id) {
        return host.current().getString(id);
    }

    /** Opens the offline copy with the viewer that the app hands it to; gives its content. */
    private String openOffline(String name) throws Exception {
        // The count is taken before the click, so the wait matches only an intent started by this
        // click.
        int before = host.external.size();
        host.click(name);
        host.await("the viewer", () -> host.external.size() > before);
        Uri uri = host.external.get(host.external.size() - 1).getData();
        // The uri must carry the app's files authority, so the viewer gets the copy kept on the
        // device and not a server link.
        assertEquals(text(R.string.net_bradalin_app_config_files_authority), uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void markedFilesAreSyncedRefreshedAndDropped() throws Exception {
        // A viewer for plain-text content uris gives the offline copy somewhere to open.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("content");
        view.addDataType("text/plain");
        AppHost.installApp("viewer", view);
        host.put("a.txt", "old");
        host.put("dir/b.txt", "b");
        host.put("dir/c.txt", "c");
        host.signIn();
        host.click("My device");
        // The long click starts a selection and the click on dir adds the folder to it, so one
        // action marks both.
        host.longClick("a.txt");
        host.click("dir");
        host.contextAction(R.id.menu_copy_offline);
        Account account = ((BradalinApp) RuntimeEnvironment.getApplication()).getAccount();
        String authority = text(R.string.net_bradalin_app_config_saf_authority);
        host.await("the sync request", () -> SystemSyncManager.requested(account, authority));
        // Three updates: a.txt, plus dir/b.txt and dir/c.txt from the marked folder.
        assertEquals(3, SystemSyncManager.run(account, authority).stats.numUpdates);

        host.backTo(text(R.string.list_offline_files));
        host.click(text(R.string.list_offline_files));
        host.await("the offline files", () -> host.texts().contains("a.txt") && host.texts().contains("b.txt") && host.texts().contains("c.txt"));
        assertEquals("old", openOffline("a.txt"));

        // Changed and deleted on the server, then synced.
        UploadOptions o = new UploadOptions();
        // a.txt already exists on the server, so the upload has to overwrite it. The length 5 is
        // "newer".
        o.forceOverwrite = true;
        host.otherClient().mounts().mount("m1").files().upload("/", "a.txt", "text/plain", 5, new ByteArrayInputStream("newer".getBytes()), o);
        host.otherClient().mounts().mount("m1").files().delete("/dir/b.txt", null);
        SystemSyncManager.run(account, authority);
        // Each change reloads the list; a row is opened once the list shows both changes.
        host.await("b.txt dropped, a.txt refreshed", () -> !host.texts().contains("b.txt") && host.texts().stream().anyMatch(t -> t.startsWith("5.0")));
        assertEquals("newer", openOffline("a.txt"));

        // Dropping the local copy of c.txt.
        host.longClick("c.txt");
        host.contextAction(R.id.menu_delete);
        // The local copy of c.txt is removed, and the row goes with it.
        host.await("c.txt gone", () -> !host.texts().contains("c.txt"));
        assertTrue(host.texts().contains("a.txt"));
        // a.txt is still listed, so the empty-list text must not show.
        assertFalse(host.texts().contains(text(R.string.empty_files_offline)));
    }
}
