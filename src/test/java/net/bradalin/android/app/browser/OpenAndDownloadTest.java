package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.foundation.services.CancellationService;
import net.bradalin.app.R;

/** Opening files, and downloading them to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OpenAndDownloadTest {
    @Rule
    public AppHost host = new AppHost();

    /**
     * Downloads land in the public Downloads directory, and the checks below read them from there.
     */
    private File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Before
    public void grantStorage() {
        // The user allows the storage access that downloads ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes straight into mount m1 on the server and creates missing parent folders. The file is
     * there before the app lists it.
     */
    private File put(String path, byte[] content) throws Exception {
        File f = new File(host.server.mountDir("m1"), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    private void openRoot(String shown) throws Exception {
        host.signIn();
        host.click("My device");
        host.await(shown, () -> host.texts().contains(shown));
    }

    @Test
    public void openImagesInTheGalleryOthersInAViewerOrDownloaded() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File png = new File(host.server.mountDir("m1"), "p.png");
        javax.imageio.ImageIO.write(image, "png", png);
        put("doc.pdf", "%PDF-1.4".getBytes());
        put("data.xyz", "xyz".getBytes());
        // Another app that views PDFs.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        // The viewer only takes http data, so the PDF is handed over as a server link, and the
        // check below reads it over http.
        pdf.addDataScheme("http");
        AppHost.installApp("viewer", pdf);
        openRoot("p.png");

        host.click("doc.pdf");
        host.await("the viewer", () -> !host.external.isEmpty());
        Intent view = host.external.get(host.external.size() - 1);
        assertEquals("application/pdf", view.getType());
        try (InputStream in = new URL(view.getData().toString()).openStream()) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }

        // No installed app views .xyz, so this click downloads the file instead.
        host.click("data.xyz");

        // 3 bytes is the full length of "xyz".
        host.await("the download", () -> new File(downloads(), "data.xyz").length() == 3);

        host.click("p.png");
        host.await(BradalinGalleryActivity.class);
    }

    private Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until a notification is posted. The first notification is taken as the download's.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void downloadFoldersAsZipAndCancelFromTheNotification() throws Exception {
        put("docs/a.txt", "a".getBytes());
        // 512 KiB, with the delay set further down, keeps the download running long enough for the
        // cancel to arrive first.
        put("big.bin", new byte[512 * 1024]);
        openRoot("docs");
        host.longClick("docs");
        host.contextAction(R.id.menu_download);
        host.await("the zip", () -> new File(downloads(), "docs.zip").length() > 0);
        try (ZipFile zip = new ZipFile(new File(downloads(), "docs.zip"))) {
            assertTrue(zip.getEntry("docs/a.txt") != null);
        }

        host.server.downloadDelayMillis = 50;
        host.longClick("big.bin");
        host.contextAction(R.id.menu_download);
        // Waits until the actions are there, since the cancel is taken from the first action.
        host.await("the progress", () -> downloadNotification() != null && downloadNotification().actions != null);
        Intent cancel = shadowOf(downloadNotification().actions[0].actionIntent).getSavedIntent();
        // Starts the service with the intent saved in the cancel action, as a tap on that action
        // would.
        Robolectric.buildService(CancellationService.class, cancel).create().startCommand(0, 1);
        host.await("the failure", () -> downloadNotification() != null && host.current().getString(R.string.download_note_failure_title)
                .equals(downloadNotification().extras.getString(Notification.EXTRA_TITLE)));
        // The file must not be complete. Complete would be 512 * 1024 = 524288 bytes.
        assertFalse(new File(downloads(), "big.bin").length() == 512 * 1024);
    }

    @Test
    public void aFileStillComingIsNotTakenFromTheCache() throws Exception {
        // 64 KiB of "x".
        File big = host.put("big.bin", "x".repeat(64 * 1024));
        host.signIn();
        host.server.downloadDelayMillis = 50;
        net.bradalin.android.foundation.cache.BradalinCache cache = ((net.bradalin.android.app.BradalinApp) RuntimeEnvironment.getApplication()).cache();
        // The first request runs on its own thread, so a second request can start while it is
        // still downloading.
        java.util.concurrent.Future<File> first = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> cache.getFile("m1", "/big.bin", big.length(), big.lastModified(), null));
        host.await("the download", () -> host.server.requests.stream().anyMatch(r -> r.contains("/files/get?path=/big.bin")));
        // Gives the first download time to get under way. The second call then overlaps it and
        // must not be served the partly written cache file.
        Thread.sleep(100);
        // A full length here shows the second call waited for the finished file.
        assertEquals(big.length(), cache.getFile("m1", "/big.bin", big.length(), big.lastModified(), null).length());
        assertEquals(big.length(), first.get().length());
    }
}
