package net.bradalin.android.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.SystemJobScheduler;
import net.bradalin.app.R;

/** Jobs the system starts without a screen: cache cleaning and changes of connectivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SystemJobsTest {
    @Rule
    public AppHost host = new AppHost();

    /**
     * The size is in MiB and the age is in milliseconds before now.
     */
    private static File cached(String dir, String name, int megabytes, long age) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // Long arithmetic keeps large sizes from overflowing int; 10 MiB is 10,485,760 bytes.
            r.setLength(megabytes * 1024L * 1024L);
        }
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void cacheCleanerKeepsTheCachesUnderTheLimitOldestFirst() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        // Four 10 MiB files, aged 50 s down to 20 s and split between the cache root and the tmp
        // dir, so the cleaner has to weigh both together.
        File oldest = cached(app.cache().getRoot(), "a", 10, 50_000);
        File older = cached(app.getTmpDir(), "b", 10, 40_000);
        File newer = cached(app.cache().getRoot(), "c", 10, 30_000);
        File newest = cached(app.getTmpDir(), "d", 10, 20_000);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The daily job the app scheduled when it started, run as its time comes.
        SystemJobScheduler.run(js.getPendingJob(1001), null);
        host.await("the cleaning", () -> !oldest.exists());
        // Only the oldest goes, so removing 10 MiB was enough to bring the caches under the limit.
        assertTrue(older.exists() && newer.exists() && newest.exists());
    }

    @Test
    public void losingTheServerShowsOfflineFilesAndGettingItBackTheMounts() throws Exception {
        host.signIn();
        Context app = RuntimeEnvironment.getApplication();
        host.server.setDown(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The message shows for a while only, so it is awaited on its own before the list.
        host.await("the offline message", () -> host.texts().contains(app.getString(R.string.files_list_error_offline_only)));
        host.await("the offline list", () -> host.texts().contains(app.getString(R.string.empty_files_offline)));
        host.server.setDown(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await("the mount list", () -> host.texts().contains("My device"));
        // Getting the server back refreshes the open browser instead of starting a second one.
        assertEquals(1, host.started(net.bradalin.android.app.browser.BrowserActivity.class));
    }
}
