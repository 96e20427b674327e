package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.bradalin.api.http.Body;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.json.Json;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * The files of one mount, addressed by absolute paths.
 */
public class RFiles extends Resource {
    public RFiles(Resource mount) {
        super(mount, "/files");
    }

    public Files list(String dirPath) throws IOException, JsonException {
        return new Resource(this, "/list").result(Request.Method.GET, query("path", dirPath), null, Files.class);
    }

    public Files.File info(String path) throws IOException, JsonException {
        return new Resource(this, "/info").result(Request.Method.GET, query("path", path), null, Files.File.class);
    }

    /**
     * A folder comes as a zip archive of its tree.
     */
    public Files.DownloadResult download(String path, Files.DownloadOptions options) throws IOException {
        Response r = new Resource(this, "/get").send(Request.Method.GET,
                query("path", path, "thumbnail", options == null ? null : options.thumbnailSize), null, null);
        Files.DownloadResult rv = new Files.DownloadResult();
        String length = r.getHeader("Content-Length");
        rv.contentLength = length == null ? null : Long.valueOf(length);
        rv.downloadStream = r.getInputStream();
        return rv;
    }

    /**
     * A URL that opens the file without further headers, for other apps.
     */
    public String getDownloadUrl(String path) throws IOException {
        return new Resource(this, "/get").url(query("path", path, "access_token", api.auth.getAccessToken()));
    }

    public Files.File upload(String dirPath, String name, String contentType, long size, InputStream in, Files.UploadOptions options) throws IOException, JsonException {
        return upload(dirPath, name, contentType, Long.valueOf(size), in, options);
    }

    /**
     * @param size null when the length is not known in advance
     */
    public Files.File upload(String dirPath, String name, String contentType, Long size, InputStream in, Files.UploadOptions options) throws IOException, JsonException {
        Body body = new Body(contentType == null ? "application/octet-stream" : contentType, size, in);
        Response r = new Resource(this, "/put").send(Request.Method.PUT,
                query("path", dirPath, "name", name, "overwrite", options != null && options.forceOverwrite ? "true" : null),
                body, options == null ? null : options.callback);
        try {
            return Json.read(Json.text(r.getInputStream()), Files.File.class);
        } finally {
            r.close();
        }
    }

    public Files.File createFolder(String parentPath, String name) throws IOException, JsonException {
        return new Resource(this, "/folder").result(Request.Method.POST, query("path", parentPath, "name", name), null, Files.File.class);
    }

    public Files.File rename(String path, String newName) throws IOException, JsonException {
        return new Resource(this, "/rename").result(Request.Method.POST, query("path", path, "name", newName), null, Files.File.class);
    }

    /**
     * @param versionId one version of the file only, or null for the file itself
     */
    public void delete(String path, String versionId) throws IOException {
        new Resource(this, "/remove").call(Request.Method.DELETE, query("path", path, "versionId", versionId));
    }

    public RFilesVersions versions() {
        return new RFilesVersions(this);
    }

    public static class RFilesVersions extends Resource {
        RFilesVersions(RFiles files) {
            super(files, "/versions");
        }

        public Files.Versions get(String path) throws IOException, JsonException {
            return result(Request.Method.GET, query("path", path), null, Files.Versions.class);
        }

        /**
         * Brings a version back, deleted files too; gives the path it is restored to.
         */
        public String recover(String path, String versionId) throws IOException, JsonException {
            return (String) new Resource(this, "/recover").result(Request.Method.POST, query("path", path, "id", versionId), null, Map.class).get("path");
        }
    }
}
