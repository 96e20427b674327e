package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BrowseTest {
    @Rule
    public AppHost host = new AppHost();

    private File put(String path, String content) throws Exception {
        File f = new File(host.server.mountDir("m1"), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }

    private String text(int id) {
        return host.current().getString(id);
    }

    @Test
    public void mountListShowsEveryGroupAndTheExpiryWarning() throws Exception {
        host.server.validUntil = System.currentTimeMillis() + 36L * 3600 * 1000;
        host.signIn();
        host.await("the expiry warning", () -> host.texts().contains(
                host.current().getResources().getQuantityString(R.plurals.warning_expiration_days, 1, 1L)));
        for (String s : new String[]{"My device", text(R.string.list_connect_dropbox), text(R.string.list_connect_google_drive),
                text(R.string.list_shared), text(R.string.list_offline_files), text(R.string.list_deleted_files),
                text(R.string.list_recent_files), text(R.string.list_jobs)}) {
            assertTrue(s, host.texts().contains(s));
        }
        // Disabled in the server's app config.
        assertFalse(host.texts().contains(text(R.string.list_connect_amazon)));
    }

    @Test
    public void browseIntoFoldersBackAndHome() throws Exception {
        put("Photos/2024/cat.txt", "meow");
        put("a.txt", "a");
        new File(host.server.mountDir("m1"), "Empty").mkdirs();
        host.signIn();
        host.click("My device");
        host.await("the root folder", () -> host.texts().contains("Photos") && host.texts().contains("a.txt"));
        host.click("Photos");
        host.await("Photos", () -> host.texts().contains("2024"));
        host.click("2024");
        host.await("2024", () -> host.texts().contains("cat.txt"));
        host.current().onBackPressed();
        host.await("back in Photos", () -> host.texts().contains("2024") && !host.texts().contains("cat.txt"));
        host.current().findViewById(R.id.home).performClick();
        host.await("home in the root folder", () -> host.texts().contains("a.txt"));
        host.click("Empty");
        host.await("the empty sign", () -> host.texts().contains(text(R.string.empty_files)));
    }

    @Test
    public void overQuotaMountWarns() throws Exception {
        put("big.bin", "0123456789");
        host.server.spaceTotal = 5;
        host.signIn();
        host.click("My device");

        host.await("the quota warning", () -> host.texts().contains(text(R.string.warning_over_quota)));
    }
}
