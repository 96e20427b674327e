package net.bradalin.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.PickerDocuments;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.app.R;

/** Sharing into the app from other apps, the folder picker, and sharing from the upload notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShareIntoAndFromTest {
    @Rule
    public AppHost host = new AppHost();

    private File picked;

    @Before
    public void device() throws Exception {
        // Granted before each test, so the share and picker screens run as on a device where
        // storage access is already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picked = Files.createTempDirectory("picked").toFile();
        Files.writeString(new File(picked, "p1.jpg").toPath(), "p1");
        Files.writeString(new File(picked, "p2.jpg").toPath(), "p2");
        // The two files become documents that PickerDocuments.uri can name in the tests below.
        PickerDocuments.install(picked);
        // Pics must exist on the server because pickPics always enters it.
        new File(host.server.mountDir("m1"), "Pics").mkdirs();
        AppHost.installMessenger();
    }

    private File server(String path) {
        return new File(host.server.mountDir("m1"), path);
    }

    /** In the picker: the mount list, where OK waits, then into /Pics, then OK once Pics shows the given text. */
    private void pickPics(String ok, String shown) throws Exception {
        host.await("the picker's mounts", () -> host.texts().contains("My device"));
        // OK stays disabled on the mount list; a folder inside a mount has to be opened first.
        assertFalse(host.button(ok).isEnabled());
        host.click("My device");
        host.click("Pics");
        // The button and the listing are awaited together, so the click lands on Pics and not on
        // the level before it.
        host.await("Pics", () -> host.button(ok).isEnabled() && host.texts().contains(shown));
        host.click(ok);
    }

    @Test
    public void textAndFilesSharedFromOtherAppsAreUploaded() throws Exception {
        host.signIn();
        // The browser is closed first, so host.current() after start is the share screen.
        host.current().finish();
        host.pump();
        host.start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareToActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "Grocery List!").putExtra(Intent.EXTRA_TEXT, "milk"));
        pickPics(host.current().getString(R.string.btn_share_to_share), host.current().getString(R.string.empty_files));
        // The subject "Grocery List!" becomes the file name "grocery-list": lowercased, the space
        // turned into a dash, the "!" dropped.
        host.await("the text", () -> server("Pics/grocery-list").exists());
        assertEquals("milk", Files.readString(server("Pics/grocery-list").toPath()));

        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(PickerDocuments.uri("p1.jpg", false));
        streams.add(PickerDocuments.uri("p2.jpg", false));
        host.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), ShareToActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        // Pics now holds the shared text, so its name replaces the empty-folder text as the sign
        // that Pics is shown.
        pickPics(host.current().getString(R.string.btn_share_to_share), "grocery-list");
        host.await("both files", () -> server("Pics/p1.jpg").exists() && server("Pics/p2.jpg").exists());
    }

    @Test
    public void pickerCreatesAFolderAndReturnsIt() throws Exception {
        Files.writeString(server("a.txt").toPath(), "a");
        host.signIn();
        host.click("My device");
        host.longClick("a.txt");
        host.contextAction(R.id.menu_copy);
        String ok = host.current().getString(R.string.copy_btn_copy);
        // Copy opens the same picker, where OK again waits at the mounts.
        host.await("the picker's mounts", () -> host.texts().contains("My device"));
        assertFalse(host.button(ok).isEnabled());
        host.click("My device");
        host.await("the root", () -> host.texts().contains("Pics"));
        shadowOf(host.current()).clickMenuItem(R.id.menu_create_folder);
        host.type(R.id.folder_name, "Fresh");
        host.click(host.current().getString(R.string.create_folder_ok));
        host.click("Fresh");
        // A new folder is empty, so the empty-list text marks that its own listing is shown.
        host.await("Fresh", () -> host.button(ok).isEnabled() && host.texts().contains(host.current().getString(R.string.empty_files)));
        host.click(ok);
        host.await("the copy in the new folder", () -> server("Fresh/a.txt").exists());
    }

    @Test
    public void uploadNotificationSharesALinkOrWithUsers() throws Exception {
        Files.writeString(server("Pics/cat.jpg").toPath(), "cat");
        host.signIn();
        // The Share action of the notification for an upload of /Pics/cat.jpg.
        Intent share = shadowOf(((BradalinApp) RuntimeEnvironment.getApplication()).uploadOkActions("m1", "/Pics/cat.jpg")[0]
                .getActionIntent()).getSavedIntent();
        host.start(share);
        host.click(host.current().getString(R.string.share_clipboard));
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the "/l/" part of the copied link is checked, not the whole address.
        host.await("the link", () -> cm.hasPrimaryClip() && cm.getPrimaryClip().getItemAt(0).getText().toString().contains("/l/"));

        // Copying the link closes the share screen and returns to the browser.
        host.await(BrowserActivity.class);
        // Without the server the share fails, and the screen closes.
        host.server.setDown(true);
        host.start(share);
        host.click(host.current().getString(R.string.share_internal));
        host.await(BrowserActivity.class);
        // The failure shows as a toast holding the creation error.
        assertEquals(host.current().getString(R.string.share_error_create), ShadowToast.getTextOfLatestToast());
        host.server.setDown(false);

        host.start(share);
        host.click(host.current().getString(R.string.share_internal));
        host.await("the sharing page", WebView.class);
        // Sharing with users leaves an export mount that a second client can see.
        assertTrue(host.otherClient().mounts().get().mounts.stream().anyMatch(m -> m.type.equals("export")));
    }
}
