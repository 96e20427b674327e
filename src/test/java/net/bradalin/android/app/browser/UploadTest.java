package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.PickerDocuments;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.app.R;

/** Uploads from the add button and what their notifications lead to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class UploadTest {
    @Rule
    public AppHost host = new AppHost();

    private File picked;

    @Before
    public void deviceFiles() throws Exception {
        // Storage for uploads and the camera for the photo test are allowed up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A temporary directory stands for the device files that the picker offers.
        picked = Files.createTempDirectory("picked").toFile();
        // day1 sits inside Trip, so the folder upload has to make nested folders.
        new File(picked, "Trip/day1").mkdirs();
        Files.writeString(new File(picked, "one.txt").toPath(), "one");
        Files.writeString(new File(picked, "two.txt").toPath(), "two");
        Files.writeString(new File(picked, "Trip/notes.txt").toPath(), "notes");
        Files.writeString(new File(picked, "Trip/day1/a.txt").toPath(), "a");
        PickerDocuments.install(picked);
    }

    private File file(String path) {
        return new File(host.server.mountDir("m1"), path);
    }

    /**
     * Only a success or failure title counts, so progress notifications are skipped. Returns null
     * until one of those two is posted.
     */
    private Notification done() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (host.current().getString(R.string.upload_note_success_title).equals(n.extras.getString(Notification.EXTRA_TITLE))
                    || host.current().getString(R.string.upload_note_failure_title).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private void openDocs() throws Exception {
        file("docs").mkdirs();
        host.signIn();
        host.click("My device");
        host.click("docs");
        // The add button showing marks the docs folder as open.
        host.await("docs", () -> host.current().findViewById(R.id.fab).getVisibility() == android.view.View.VISIBLE);
    }

    private void add(int item) {
        host.current().findViewById(R.id.fab).performClick();
        host.click(host.current().getString(item));
    }

    @Test
    public void uploadFilesAndAFolderTreeThenOpenOrShareFromTheNotification() throws Exception {
        openDocs();
        add(R.string.menu_upload_file);
        Intent data = new Intent();
        // Both files come back in one ClipData, the way a multi-file pick returns them. Files are
        // passed false here; the folder below is passed true.
        data.setClipData(new ClipData("picked", new String[]{"text/plain"}, new ClipData.Item(PickerDocuments.uri("one.txt", false))));
        data.getClipData().addItem(new ClipData.Item(PickerDocuments.uri("two.txt", false)));
        host.reply(Activity.RESULT_OK, data);
        host.await("both files", () -> file("docs/one.txt").exists() && file("docs/two.txt").exists());
        // Each file must be on the server and also in the reloaded list.
        host.await("the files in the list", () -> host.texts().contains("one.txt") && host.texts().contains("two.txt"));

        add(R.string.menu_upload_folder);
        host.reply(Activity.RESULT_OK, new Intent().setData(PickerDocuments.uri("Trip", true)));
        host.await("the tree", () -> file("docs/Trip/day1/a.txt").exists() && file("docs/Trip/notes.txt").exists());
        // Checks the content as well, not only that the file exists.
        assertEquals("a", Files.readString(file("docs/Trip/day1/a.txt").toPath()));

        // The done notification opens the folder of the upload, and shares its file.
        host.await("the done notification", () -> done() != null);
        Notification n = done();
        // Android 12 and later refuse a pending intent that says neither mutable nor immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.actions[0].actionIntent).isImmutable());
        // Leaving docs first means only the notification's intent can bring the folder back.
        host.backTo("My device");
        // The text reads "<name> uploaded". The name alone is what the folder lists.
        String name = n.extras.getString(Notification.EXTRA_TEXT).replace(" uploaded", "");
        // The second action opens the folder of the upload. The first action shares the file.
        host.start(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        host.await("the folder of the upload", () -> host.texts().contains(name));
        host.start(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        host.await(ShareFromActivity.class);
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        AppHost.installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        openDocs();
        add(R.string.menu_upload_photo);
        host.await("the camera", () -> !host.external.isEmpty());
        // The app hands the camera an output uri in EXTRA_OUTPUT, and the photo is written there.
        Uri output = host.external.get(host.external.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write("JPEG".getBytes());
        }
        // No result data is sent, because the photo reaches the app through the output uri.
        host.reply(Activity.RESULT_OK, null);
        host.await("the photo", () -> {
            File[] files = file("docs").listFiles();
            // Exactly one new file, named .jpg, 4 bytes long, which is "JPEG".
            return files.length == 1 && files[0].getName().endsWith(".jpg") && files[0].length() == 4;
        });
    }

    @Test
    public void aTreeWhoseFolderCannotBeMadeFails() throws Exception {
        openDocs();
        // A plain file named Trip stands where the folder must be made.
        Files.writeString(file("docs/Trip").toPath(), "a file where the folder would go");
        add(R.string.menu_upload_folder);
        host.reply(Activity.RESULT_OK, new Intent().setData(PickerDocuments.uri("Trip", true)));
        host.await("the failure notification", () -> done() != null);
        assertEquals(host.current().getString(R.string.upload_note_failure_title), done().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedUploadLeadsToItsFolder() throws Exception {
        openDocs();
        // Another device removes the folder before the upload arrives.
        host.otherClient().mounts().mount("m1").files().delete("/docs", null);
        add(R.string.menu_upload_file);
        host.reply(Activity.RESULT_OK, new Intent().setData(PickerDocuments.uri("one.txt", false)));
        host.await("the failure notification", () -> done() != null);
        // The folder is made again with another file in it. Seeing other.txt shows that the intent
        // opened this folder.
        file("docs").mkdirs();
        Files.writeString(file("docs/other.txt").toPath(), "o");
        host.backTo("My device");
        // The failure notification's content intent leads to the folder the upload was headed for.
        host.start(shadowOf(done().contentIntent).getSavedIntent());
        host.await("the folder of the upload", () -> host.texts().contains("other.txt"));
    }
}
