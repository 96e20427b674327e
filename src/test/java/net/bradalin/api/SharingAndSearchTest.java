package net.bradalin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import net.bradalin.api.rest.v2.Api;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.api.rest.v2.data.SearchResult;

public class SharingAndSearchTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void mountsConfigAndSubscription() throws Exception {
        // Mounts are listed in the order they were added, and m1 comes first.
        Mounts.Mount primary = stub.api.mounts().get().mounts.get(0);
        assertTrue(primary.isPrimary);
        assertEquals(Boolean.TRUE, primary.permissions.get("WRITE"));
        assertNotNull(primary.spaceTotal);
        Map<String, Object> cfg = stub.api.self().appConfig().get();
        // Objects nested in the app config come back as HashMaps.
        assertTrue(cfg.get("external") instanceof java.util.HashMap);
        assertTrue(stub.api.subscription().current().get("validUntil") instanceof Long);
        // Only mounts of type "import" are listed as shared, and s1 is one.
        assertEquals("Holiday photos", stub.api.shared().get().files.get(0).mount.name);
    }

    @Test
    public void linksAndReceiversWithPasswords() throws Exception {
        Api.RMount m = stub.api.mounts().mount("m1");
        m.files().createFolder("/", "pub");
        Links.Link link = m.links().create("/pub");
        assertFalse(link.hasPassword);
        // Asking for a link on the same path again gives the same link.
        assertEquals(link.id, m.links().create("/pub").id);
        Links.Link locked = m.links().link(link.id).password().reset();
        assertTrue(locked.hasPassword);
        assertNotNull(locked.password);
        assertFalse(m.links().link(link.id).password().delete().hasPassword);

        Receivers.Receiver r = m.receivers().create("/pub");
        assertTrue(m.receivers().receiver(r.id).password().reset().hasPassword);

        Bundle b = m.bundle("/");
        assertEquals("m1", b.file.mount.id);
        assertEquals(link.shortUrl, b.files.get(0).link.shortUrl);
        // No share exists on /pub yet, so no mount is attached to it.
        assertNull(b.files.get(0).mount);
        // The new share is an "export" mount owned by m1:/pub. From now on the bundle attaches it
        // to /pub.
        Mounts.Mount share = m.createSubmount("pub", "/pub");
        assertEquals("export", share.type);
        assertEquals(share.id, m.bundle("/").files.get(0).mount.id);
    }

    @Test
    public void bookmarksAreKeptAndDropped() throws Exception {
        Bookmarks.Bookmark b = new Bookmarks.Bookmark();
        b.mountId = "m1";
        b.name = "root";
        b.path = "/";
        stub.api.self().bookmarks().create(b);
        assertEquals("root", stub.api.self().bookmarks().get().bookmarks.get(0).name);
        stub.api.self().bookmarks().delete("m1", "/");
        assertTrue(stub.api.self().bookmarks().get().bookmarks.isEmpty());
    }

    @Test
    public void searchFiltersSortsAndLimits() throws Exception {
        Api.RMount m = stub.api.mounts().mount("m1");
        m.files().createFolder("/", "plans");
        m.files().upload("/plans", "plan-a.txt", "text/plain", 1, new ByteArrayInputStream("a".getBytes()), null);
        // Gives plan-b.txt a later modified time than plan-a.txt for the mtime sort below.
        Thread.sleep(20);
        m.files().upload("/", "plan-b.txt", "text/plain", 2, new ByteArrayInputStream("bb".getBytes()), null);

        RSearch.QueryParameters qp = new RSearch.QueryParameters();
        qp.query = "PLAN";
        SearchResult all = stub.api.search().query(qp);
        // Names match case-insensitively: the folder plans, plan-a.txt and plan-b.txt.
        assertEquals(3, all.hits.size());
        for (SearchResult.SearchHit h : all.hits) {
            assertNotNull(all.mounts.get(h.mountId));
        }

        qp.mountId = "m1";
        qp.path = "/plans";
        // Under /plans, the folder itself and plan-b.txt no longer count.
        assertEquals("/plans/plan-a.txt", stub.api.search().query(qp).hits.get(0).path);

        // Recent files: no query, newest first, limited.
        RSearch.QueryParameters recent = new RSearch.QueryParameters();
        recent.sortField = "mtime";
        recent.sortDir = "desc";
        recent.limit = 1;
        SearchResult r = stub.api.search().query(recent);
        assertEquals(1, r.hits.size());
        assertEquals("plan-b.txt", r.hits.get(0).name);
    }
}
