package net.bradalin.android.app.system;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.SystemJobScheduler;
import net.bradalin.android.app.SystemMediaStore;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.app.R;
import net.bradalin.stub.StorageServer;

/** Photos go to the upload folder without a screen: new ones as they are taken, and a backup of the old ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MediaUploadTest {
    @Rule
    public AppHost host = new AppHost();

    private File camera;

    @Before
    public void device() throws Exception {
        // The camera permission is granted along with storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SystemMediaStore.install();
        // Photos are written here, then added to the media store.
        camera = Files.createTempDirectory("DCIM").toFile();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type, for example TYPE_WIFI or TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Signs in and answers the first-run question: upload new photos, and maybe back up the old ones. */
    private void signInAndTurnOnUpload(boolean backup) throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        // The file makes sure "Android Media", where uploads land, exists on the server.
        host.put("Android Media/.keep", "");
        host.signIn(StorageServer.USER_PASSWORD);
        host.await(BrowserActivity.class);
        String question = app.getString(R.string.media_upload_intro_message);
        host.await("the question", () -> host.texts().contains(question));
        host.button(app.getString(R.string.media_upload_enable)).performClick();
        // The backup of old photos is turned on only when asked for.
        if (backup) {
            host.button(app.getString(R.string.media_upload_backup)).performClick();
        }
        host.click(app.getString(R.string.media_upload_intro_ok));
        // Upload counts as on once the preference says so, not when the dialog closes.
        host.await("upload on", () -> app.prefs().isMediaUploadEnabled());
    }

    /** Takes a photo; the media store's change runs the app's content-triggered job. */
    private void takePhoto(String name) throws Exception {
        File photo = new File(camera, name);
        Files.writeString(photo.toPath(), name);
        Uri uri = SystemMediaStore.addImage(photo, System.currentTimeMillis());
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Job 42 is the media watch; it is awaited until pending before it is run.
        host.await("the media watch", () -> js.getPendingJob(42) != null);
        // Runs with the new photo's URI as the content that triggered the job.
        SystemJobScheduler.run(js.getPendingJob(42), new Uri[]{uri});
    }

    /** Whether the app's queue of media uploads is empty, read from its database. */
    private boolean queueEmpty() {
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("bradalin.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM upload", null)) {
            c.moveToFirst();
            return c.getInt(0) == 0;
        }
    }

    private File uploaded(String name) {
        return new File(host.server.mountDir("m1"), "Android Media/" + name);
    }

    @Test
    public void newPhotosAreUploadedOnWifiAndWaitOnMobileData() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        signInAndTurnOnUpload(false);
        takePhoto("mobile.jpg");
        // Pumped for a while with no upload expected, because on mobile data the photo waits.
        host.pump(20);
        assertFalse(uploaded("mobile.jpg").exists());

        network(ConnectivityManager.TYPE_WIFI);
        takePhoto("wifi.jpg");
        host.await("the photo on the server", () -> uploaded("wifi.jpg").exists());
    }

    @Test
    public void backupUploadsThePhotosTakenBefore() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        for (String n : new String[]{"old1.jpg", "old2.jpg"}) {
            File photo = new File(camera, n);
            Files.writeString(photo.toPath(), n);
            // 86_400_000 ms is one day, so these photos predate turning upload on.
            SystemMediaStore.addImage(photo, System.currentTimeMillis() - 86_400_000L);
        }
        signInAndTurnOnUpload(true);
        host.await("the old photos on the server", () -> uploaded("old1.jpg").exists() && uploaded("old2.jpg").exists());
        // Once the backup has finished, the queue has to be empty as well.
        host.await("the upload queue emptied", this::queueEmpty);
    }
}
