package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.AppHost;
import net.bradalin.android.foundation.sdk.EventStream;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.JobsAndEventsTest;
import net.bradalin.api.rest.v2.Api;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.app.R;

/** What the event stream brings: job progress and files changed by another device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LiveTest {
    @Rule
    public AppHost host = new AppHost();

    private Jobs.Job copy(Api other, String src, String dst) throws Exception {
        // A copy job started by another client, with no conflict resolution set.
        return other.jobs().files().copy(Collections.singletonList(JobsAndEventsTest.pair(src, dst)), Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
    }

    @Test
    public void jobListFollowsProgressAndCancelsNewJobs() throws Exception {
        Files.writeString(new File(host.server.mountDir("m1"), "a.txt").toPath(), "a");
        Api other = host.otherClient();
        // Held jobs stay new, so the list can show one waiting and delete it before it runs.
        host.server.holdJobs = true;
        copy(other, "/a.txt", "/b.txt");
        host.signIn();
        host.click(host.current().getString(R.string.list_jobs));
        host.await("the waiting job", () -> host.texts().contains(host.current().getString(R.string.job_state_new)));
        // Deleting from the list removes the job on the server.
        host.click(host.current().getString(R.string.job_delete));
        host.await("the job removed on the server", () -> other.jobs().get().jobs.isEmpty());

        host.backTo("My device");
        copy(other, "/a.txt", "/c.txt");
        host.click(host.current().getString(R.string.list_jobs));
        host.await("the new job", () -> host.texts().contains(host.current().getString(R.string.job_state_new)));
        // Released, the job runs to done and the copy appears.
        host.server.holdJobs = false;
        host.await("the job done", () -> host.texts().contains(host.current().getString(R.string.job_state_done)));
        assertTrue(new File(host.server.mountDir("m1"), "c.txt").exists());
    }

    @Test
    public void folderShowsChangesFromAnotherDevice() throws Exception {
        new File(host.server.mountDir("m1"), "docs").mkdirs();
        Api other = host.otherClient();
        host.signIn();
        host.click("My device");
        host.await("docs", () -> host.texts().contains("docs"));

        // Each change by the other client must show in the open folder without a refresh.
        other.mounts().mount("m1").files().createFolder("/", "live");
        host.await("the new folder", () -> host.texts().contains("live"));
        other.mounts().mount("m1").files().rename("/live", "moved");
        host.await("the renamed folder", () -> host.texts().contains("moved") && !host.texts().contains("live"));
        other.mounts().mount("m1").files().delete("/moved", null);
        host.await("the folder gone", () -> !host.texts().contains("moved"));

        // The server closes the stream, as a restart would; the folder keeps following.
        host.server.closeEventStreams();
        // Gives the close time to reach the app before the pump.
        Thread.sleep(500);
        host.pump();
        other.mounts().mount("m1").files().createFolder("/", "after");
        host.await("the folder made after the close", () -> host.texts().contains("after"));
    }

    @Test
    public void aStoppedFolderReopensNoStreamAfterAnError() throws Exception {
        host.signIn();
        host.click("My device");
        // Opening a folder opens one event stream.
        host.await("the stream", () -> host.server.eventStreams() == 1);
        // The server goes away for a moment: the stream closes and opening it again fails.
        host.server.setDown(true);
        // Pumped while the server is down, so the attempt to reopen fails.
        host.pump(10);
        host.server.setDown(false);
        // Back on the mount list, the folder's fragment is stopped.
        host.current().onBackPressed();
        host.await("the mount list", () -> host.texts().contains(host.current().getString(R.string.list_connect_more)));
        // The main looper's clock moves on 31 seconds, so any delayed reopen would run by the next
        // pump.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        host.pump(10);
        // No stream is open: the stopped folder did not reopen its stream.
        assertEquals(0, host.server.eventStreams());
    }

    @Test
    public void aStreamClosedBeforeItIsOpenStaysClosed() throws Exception {
        host.signIn();
        host.await("the mount list", () -> host.texts().contains(host.current().getString(R.string.list_connect_more)));
        net.bradalin.android.app.BradalinApp app = (net.bradalin.android.app.BradalinApp) RuntimeEnvironment.getApplication();
        // A stream of its own against the app's event stream URL, with a handler that ignores
        // every event.
        EventStream es = new EventStream(app.getEventStreamUrl(), new EventStream.EventHandler() {
            public void onOpened(EventStream es) {}
            public void onClosed(EventStream es) {}
            public void onError(EventStream es, com.neovisionaries.ws.client.WebSocketException cause) {}
            public void onMessage(EventStream es, com.eclipsesource.json.JsonObject o) {}
        });
        // Closed before the open has begun, and while the socket is still connecting.
        es.open(new TaskManager(), app);
        es.close();
        es.open(new TaskManager(), app);
        // Lets the second open start connecting before it is closed.
        Thread.sleep(20);
        es.close();
        host.pump(20);
        // Neither open left a stream on the server.
        assertEquals(0, host.server.eventStreams());
    }
}
