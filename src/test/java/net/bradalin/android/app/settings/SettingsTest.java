package net.bradalin.android.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Switch;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.stub.StorageServer;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest {
    @Rule
    public AppHost host = new AppHost();

    private SettingsActivity open() throws Exception {
        host.signIn();
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        SettingsActivity s = host.await(SettingsActivity.class);
        // The logout row showing marks the settings as loaded.
        host.await("the settings", () -> host.texts().contains(s.getString(R.string.settings_logout)));
        return s;
    }

    private Switch switchOf(SettingsActivity s, int id) {
        return s.findViewById(id);
    }

    @Test
    public void profileAndStorageUsage() throws Exception {
        // An empty file, so usage shows 0 percent.
        new File(host.server.mountDir("m1"), "f.bin").createNewFile();
        SettingsActivity s = open();
        host.await("the profile", () -> host.texts().contains("Demo User") && host.texts().contains(StorageServer.USER_EMAIL));
        host.await("the picture", () -> host.server.requests.contains("GET /api/v2/users/" + StorageServer.USER_ID + "/profilepicture"));
        assertTrue(host.texts().contains("My device"));
        assertTrue(host.texts().contains(s.getString(R.string.usage_fmt_perc, 0)));
    }

    @Test
    public void passwordProtectionAndAutoUploadSwitches() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SettingsActivity s = open();
        BradalinApp app = (BradalinApp) s.getApplication();
        switchOf(s, R.id.dlprotect).performClick();
        switchOf(s, R.id.ulprotect).performClick();
        // Lets the switch handlers run before the preferences are read.
        host.pump();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("security.password.dl", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("security.password.ul", false));

        switchOf(s, R.id.autoupload).performClick();
        host.await("auto upload on", () -> app.prefs().isMediaUploadEnabled());
        // Turning auto upload on sets "/Android Media" as the upload folder.
        host.await("the default upload folder", () -> "/Android Media".equals(app.prefs().getMediaUploadPath()));
        switchOf(s, R.id.wifionly).performClick();
        // Wi-Fi only starts on, so one click turns it off.
        host.await("Wi-Fi only off", () -> !app.prefs().isMediaUploadWifiOnly());

        // Seven taps on About show the upload folder.
        for (int i = 0; i < 7; i++) {
            // The About row's text starts with the app name and a space. It takes seven clicks.
            host.button(host.texts().stream().filter(t -> t.startsWith(s.getString(R.string.app_name) + " ")).findFirst().get()).performClick();
        }
        host.await("the upload folder", () -> host.texts().contains(s.getString(R.string.settings_autoupload_location, "/Android Media")));
    }

    @Test
    public void languageRestartsTheApp() throws Exception {
        SettingsActivity s = open();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference language = (ListPreference) f.findPreference("language");
        // Changing the language ends the process, and exits reports that it did.
        assertTrue(host.exits(() -> language.setValue("de")));
        android.app.PendingIntent operation = shadowOf(s.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // Android 12 and later refuse a pending intent that says neither mutable nor immutable.
        assertTrue(shadowOf(operation).isImmutable());
        Intent restart = shadowOf(operation).getSavedIntent();
        // The alarm starts the activity from outside an activity, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Clears the old activities, so the restart starts the app afresh.
        host.clear();
        host.start(restart);
        BrowserActivity b = host.await(BrowserActivity.class);
        assertEquals("de", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The mount list must now show its German text.
        host.await("the mount list in German", () -> host.texts().contains("Mit mir geteilt"));
    }

    @Test
    public void infoLinksAboutAndBugReport() throws Exception {
        // A browser and a mail app, as a device has.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // A browser and a mail app give the links and the bug report somewhere to go.
        web.addDataScheme("http");
        AppHost.installApp("browser", web);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        AppHost.installApp("mail", mail);
        SettingsActivity s = open();
        host.click(s.getString(R.string.settings_tos));
        Intent tos = host.external.get(host.external.size() - 1);
        assertEquals(host.baseUrl + "/legal/tos", tos.getDataString());
        host.click(s.getString(R.string.settings_help));
        assertEquals(host.baseUrl + "/help/android", host.external.get(host.external.size() - 1).getDataString());
        host.click(s.getString(R.string.settings_bug));
        assertEquals("mailto:" + s.getString(R.string.bug_report_recipient), host.external.get(host.external.size() - 1).getDataString());
        // The info text carries the version and the server url.
        assertTrue(host.texts().stream().anyMatch(t -> t.contains("3.3.4") && t.contains(host.baseUrl)));
    }
}
