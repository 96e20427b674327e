package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.api.rest.v2.data.Trash;

/**
 * The storage server's REST API, version 2. Each accessor gives a new resource object.
 */
public class Api {
    final String baseUrl;
    final Authenticator auth;
    final Client client;

    public Api(String baseUrl, Authenticator auth, Client client) {
        this.baseUrl = baseUrl;
        this.auth = auth;
        this.client = client;
    }

    public RSelf self() { return new RSelf(this); }

    public RMounts mounts() { return new RMounts(this); }

    public RSearch search() { return new RSearch(this); }

    public RJobs jobs() { return new RJobs(this); }

    public RGet<Trash> trash() { return new RGet<>(this, "/trash", Trash.class); }

    public RGet<Shared> shared() { return new RGet<>(this, "/shared", Shared.class); }

    public RUsers users() { return new RUsers(this); }

    /**
     * A resource that is only read.
     */
    public static class RGet<T> extends Resource {
        private final Class<T> cls;

        RGet(Api api, String path, Class<T> cls) {
            super(api, path);
            this.cls = cls;
        }

        RGet(Resource parent, String path, Class<T> cls) {
            super(parent, path);
            this.cls = cls;
        }

        public T get() throws IOException, JsonException {
            return getResult(cls);
        }
    }

    public static class RSelf extends RGet<Self> {
        RSelf(Api api) { super(api, "/self", Self.class); }

        public RBookmarks bookmarks() { return new RBookmarks(this); }

        public RGet<Map> appConfig() { return new RGet<>(this, "/appconfig", Map.class); }
    }

    public static class RBookmarks extends RGet<Bookmarks> {
        RBookmarks(RSelf self) { super(self, "/bookmarks", Bookmarks.class); }

        public Bookmarks.Bookmark create(Bookmarks.Bookmark b) throws IOException, JsonException {
            return result(Request.Method.POST, query(), b, Bookmarks.Bookmark.class);
        }

        public void delete(String mountId, String path) throws IOException {
            call(Request.Method.DELETE, query("mountId", mountId, "path", path));
        }
    }

    public static class RMounts extends RGet<Mounts> {
        RMounts(Api api) { super(api, "/mounts", Mounts.class); }

        public RMount mount(String id) { return new RMount(this, id); }
    }

    public static class RMount extends RGet<Mounts.Mount> {
        RMount(RMounts mounts, String id) { super(mounts, "/" + encode(id), Mounts.Mount.class); }

        public RFiles files() { return new RFiles(this); }

        /**
         * The item at path with its children; the item's mount is always given.
         */
        public Bundle bundle(String path) throws IOException, JsonException {
            return new Resource(this, "/bundle").result(Request.Method.GET, query("path", path), null, Bundle.class);
        }

        /**
         * Shares the folder at path as a mount of its own.
         */
        public Mounts.Mount createSubmount(String name, String path) throws IOException, JsonException {
            Map<String, Object> b = new HashMap<>();
            b.put("name", name);
            b.put("path", path);
            return new Resource(this, "/submounts").result(Request.Method.POST, query(), b, Mounts.Mount.class);
        }

        public RShares<Links.Link> links() { return new RShares<>(this, "/links", Links.Link.class); }

        public RShares<Receivers.Receiver> receivers() { return new RShares<>(this, "/receivers", Receivers.Receiver.class); }
    }

    /**
     * The public links or the upload receivers of a mount; creating one for a path that has one
     * gives the existing one.
     */
    public static class RShares<T> extends Resource {
        private final Class<T> cls;

        RShares(RMount mount, String path, Class<T> cls) {
            super(mount, path);
            this.cls = cls;
        }

        public T create(String path) throws IOException, JsonException {
            Map<String, Object> b = new HashMap<>();
            b.put("path", path);
            return result(Request.Method.POST, query(), b, cls);
        }

        public RShare<T> link(String id) { return new RShare<>(this, id, cls); }

        public RShare<T> receiver(String id) { return new RShare<>(this, id, cls); }
    }

    public static class RShare<T> extends Resource {
        private final Class<T> cls;

        RShare(RShares<T> shares, String id, Class<T> cls) {
            super(shares, "/" + encode(id));
            this.cls = cls;
        }

        public RPassword<T> password() { return new RPassword<>(this, cls); }
    }

    public static class RPassword<T> extends Resource {
        private final Class<T> cls;

        RPassword(RShare<T> share, Class<T> cls) {
            super(share, "/password");
            this.cls = cls;
        }

        /** Sets a new generated password and gives it. */
        public T reset() throws IOException, JsonException {
            return result(Request.Method.POST, query(), null, cls);
        }

        public T delete() throws IOException, JsonException {
            return result(Request.Method.DELETE, query(), null, cls);
        }
    }

    public static class RJobs extends RGet<Jobs> {
        RJobs(Api api) { super(api, "/jobs", Jobs.class); }

        public RJob job(String id) { return new RJob(this, id); }

        public RJobsFiles files() { return new RJobsFiles(this); }
    }

    public static class RJob extends RGet<Jobs.Job> {
        RJob(RJobs jobs, String id) { super(jobs, "/" + encode(id), Jobs.Job.class); }

        public void delete() throws IOException {
            call(Request.Method.DELETE, query());
        }
    }

    /**
     * Starts copy, move and remove jobs. A copy or move whose targets exist fails with Conflict
     * unless a conflict resolution is given; one with nothing left to do with NoContent.
     */
    public static class RJobsFiles extends Resource {
        RJobsFiles(RJobs jobs) { super(jobs, "/files"); }

        public Jobs.Job copy(List<Jobs.JobMountPathPair> files, String conflictResolution) throws IOException, JsonException {
            return start("/copy", files, conflictResolution);
        }

        public Jobs.Job move(List<Jobs.JobMountPathPair> files, String conflictResolution) throws IOException, JsonException {
            return start("/move", files, conflictResolution);
        }

        public Jobs.Job remove(List<Jobs.JobMountPath> files) throws IOException, JsonException {
            return start("/remove", files, null);
        }

        private Jobs.Job start(String kind, List<?> files, String conflictResolution) throws IOException, JsonException {
            Map<String, Object> b = new HashMap<>();
            b.put("files", files);
            if (conflictResolution != null) {
                b.put("conflictResolution", conflictResolution);
            }
            return new Resource(this, kind).result(Request.Method.POST, query(), b, Jobs.Job.class);
        }
    }

    public static class RUsers extends Resource {
        RUsers(Api api) { super(api, "/users"); }

        public RUser user(String id) { return new RUser(this, id); }
    }

    public static class RUser extends Resource {
        RUser(RUsers users, String id) { super(users, "/" + encode(id)); }

        public RProfilePicture profilePicture() { return new RProfilePicture(this); }
    }

    public static class RProfilePicture extends Resource {
        RProfilePicture(RUser user) { super(user, "/profilepicture"); }

        public Files.DownloadResult get() throws IOException {
            Files.DownloadResult rv = new Files.DownloadResult();
            rv.downloadStream = stream(query());
            return rv;
        }
    }
}
