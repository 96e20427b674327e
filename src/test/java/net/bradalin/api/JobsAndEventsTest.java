package net.bradalin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Jobs;

public class JobsAndEventsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** A pair of paths on the mount m1, as a copy or move job takes them. */
    public static Jobs.JobMountPathPair pair(String src, String dst) {
        Jobs.JobMountPathPair p = new Jobs.JobMountPathPair();
        p.src = new Jobs.JobMountPath();
        p.src.mountId = "m1";
        p.src.path = src;
        p.dst = new Jobs.JobMountPath();
        p.dst.mountId = "m1";
        p.dst.path = dst;
        return p;
    }

    /**
     * Polls up to 100 times at 50 ms each, about 5 seconds. "failed" ends a job as well as "done".
     */
    private Jobs.Job await(String id) throws Exception {
        for (int i = 0; i < 100; i++) {
            Jobs.Job j = stub.api.jobs().job(id).get();
            if (j.state.equals("done") || j.state.equals("failed")) {
                return j;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Job did not end");
    }

    @Test
    public void copyConflictsThenRenamesOrSkips() throws Exception {
        RFiles files = stub.api.mounts().mount("m1").files();
        files.createFolder("/", "dst");
        files.upload("/", "f.txt", "text/plain", 1, new ByteArrayInputStream("f".getBytes()), null);
        List<Jobs.JobMountPathPair> copy = Collections.singletonList(pair("/f.txt", "/dst/f.txt"));

        assertEquals("done", await(stub.api.jobs().files().copy(copy, Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE).id).state);
        try {
            // The target now exists and NONE allows no conflict, so the server refuses before any
            // job is made.
            stub.api.jobs().files().copy(copy, Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
            fail();
        } catch (HttpException.Conflict expected) {
        }
        try {
            // SKIP drops every pair whose target exists. With nothing left, the server answers
            // 204.
            stub.api.jobs().files().copy(copy, "SKIP");
            fail();
        } catch (HttpException.NoContent expected) {
        }
        // RENAME moves the file to the first free name, "f (1).txt", beside the existing copy.
        Jobs.Job renamed = await(stub.api.jobs().files().move(copy, "RENAME").id);
        assertEquals("net.bradalin.jobs.Files.Move", renamed.type);
        assertTrue(((List<?>) renamed.result.get("failed")).isEmpty());
        assertEquals(2, files.list("/dst").files.size());
        assertEquals(1, files.list("/").files.size());
    }

    @Test
    public void removeJobFillsTheTrash() throws Exception {
        stub.api.mounts().mount("m1").files().createFolder("/", "old");
        Jobs.JobMountPath p = new Jobs.JobMountPath();
        p.mountId = "m1";
        p.path = "/old";
        await(stub.api.jobs().files().remove(Collections.singletonList(p)).id);
        assertEquals("old", stub.api.trash().get().files.get(0).name);
        // Ended jobs stay in the list, and this is the only job on the fresh server.
        assertEquals(1, stub.api.jobs().get().jobs.size());
    }

    @Test
    public void eventStreamTellsFileAndJobChanges() throws Exception {
        final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();
        // The token goes in the URL, where the server's websocket side looks for it.
        WebSocket ws = new WebSocketFactory().createSocket(stub.baseUrl + "/events?access_token=" + stub.auth.getAccessToken());
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                events.add(Json.parse(text).asObject().get("event").asObject());
            }
        });
        ws.connect();
        // Events are sent only for mounts a socket has registered. The server reads the mountId,
        // not the path.
        ws.sendText("{\"action\":\"register\",\"requestId\":1,\"mountId\":\"m1\",\"path\":\"/\"}");
        // The register frame is not acknowledged. Without the pause, the folder's event could come
        // before the registration counts.
        Thread.sleep(200);

        stub.api.mounts().mount("m1").files().createFolder("/", "live");
        // Gives null after 5 seconds without an event, which fails on the next line.
        JsonObject created = events.poll(5, TimeUnit.SECONDS);
        assertEquals("fileCreated", created.getString("type", ""));
        assertEquals("/live", created.getString("path", ""));
        assertEquals("dir", created.get("file").asObject().getString("type", ""));

        stub.api.mounts().mount("m1").files().rename("/live", "alive");
        JsonObject moved = events.poll(5, TimeUnit.SECONDS);
        assertEquals("fileMoved", moved.getString("type", ""));
        assertEquals("/alive", moved.getString("newPath", ""));
        ws.disconnect();
    }
}
