package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.app.R;
import net.bradalin.stub.StorageServer;

/** A server profile opened from a file switches the server that the next sign-in goes to. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSwitchTest {
    @Rule
    public AppHost host = new AppHost();

    /**
     * Writes the profile to a temp file and opens it with the app's profile type.
     */
    private void open(String json) throws Exception {
        File profile = File.createTempFile("server", ".profile");
        Files.writeString(profile.toPath(), json);
        host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(profile), "application/x-bradalin-profile")
                .setClass(RuntimeEnvironment.getApplication(), ProfileSwitchActivity.class));
    }

    @Test
    public void profileSwitchesTheServerOrIsRefused() throws Exception {
        // A profile with a base but no version or name is refused with a toast.
        open("{\"base\": \"https://cloud.example.org\"}");
        host.await("the refusal", () -> RuntimeEnvironment.getApplication().getString(R.string.profile_setup_bad_profile)
                .equals(ShadowToast.getTextOfLatestToast()));

        // A second stub server with its own storage, stopped in finally so it never outlives the
        // test.
        StorageServer other = new StorageServer(Files.createTempDirectory("other").toFile());
        String otherUrl = other.start();
        try {
            open("{\"base\": \"" + otherUrl + "\", \"version\": 1, \"name\": \"Other Cloud\"}");
            host.click(RuntimeEnvironment.getApplication().getString(R.string.profile_setup_yes));
            BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
            host.await("the new server", () -> otherUrl.equals(app.getServer()));
            // The profile's name becomes the app name.
            assertEquals("Other Cloud", app.prefs().getAppName());
            host.clear();
            host.signIn();
            // The sign-in after the switch reaches the other server, as its request log shows.
            assertTrue(other.requests.contains("GET /api/v2/mounts"));
        } finally {
            other.stop();
        }
    }
}
