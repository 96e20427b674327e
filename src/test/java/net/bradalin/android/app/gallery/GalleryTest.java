package net.bradalin.android.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GalleryTest {
    @Rule
    public AppHost host = new AppHost();

    /**
     * Passing true matches only thumbnail=huge requests. Passing false matches only requests for
     * the full image.
     */
    private boolean requested(String name, boolean thumbnail) {
        return host.server.requests.stream().anyMatch(r -> r.contains("/files/get?path=/pics/" + name)
                && r.contains("thumbnail=huge") == thumbnail);
    }

    @Test
    public void swipeThumbnailThenImageDownloadShareAndDelete() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.installMessenger();
        new File(host.server.mountDir("m1"), "pics").mkdirs();
        for (String n : new String[]{"a", "b", "c"}) {
            // Three real 300x200 JPEGs give the gallery images it can decode.
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(host.server.mountDir("m1"), "pics/" + n + ".jpg"));
        }
        host.signIn();
        host.click("My device");
        host.click("pics");
        host.click("b.jpg");
        BradalinGalleryActivity gallery = host.await(BradalinGalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        // The gallery opens at the clicked image: b is index 1 of a, b, c.
        assertEquals(1, pager.getCurrentItem());
        host.await("b thumbnail, then the image", () -> requested("b.jpg", true) && requested("b.jpg", false));

        // Swiping to c (index 2) fetches its thumbnail first, then the full image.
        pager.setCurrentItem(2);
        host.await("c's thumbnail, then the image", () -> requested("c.jpg", true) && requested("c.jpg", false));

        gallery.findViewById(R.id.download).performClick();
        File dl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "c.jpg");
        // The download is complete when its length equals the file on the server.
        host.await("the download", () -> dl.length() == new File(host.server.mountDir("m1"), "pics/c.jpg").length());

        gallery.findViewById(R.id.share).performClick();
        host.click(gallery.getString(R.string.share_clipboard));
        ClipboardManager cm = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        host.await("the link", () -> cm.hasPrimaryClip() && cm.getPrimaryClip().getItemAt(0).getText().toString().contains("/l/"));

        gallery.findViewById(R.id.delete).performClick();
        // Deleting c leaves two pages.
        host.await("the page gone", () -> pager.getAdapter().getCount() == 2);
        assertFalse(new File(host.server.mountDir("m1"), "pics/c.jpg").exists());
    }
}
