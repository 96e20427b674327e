package net.bradalin.api.rest.v2.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import net.bradalin.api.http.Request;

public class Files implements Serializable {
    public List<File> files;

    public static class File implements Serializable {
        public String name;
        /** "dir" or "file" */
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
    }

    public static class Version implements Serializable {
        public String id;
        public Long modified;
    }

    public static class Versions implements Serializable {
        public List<Version> versions;
    }

    public static class DownloadOptions {
        /** small, shmedium, medium, large or huge; null for the file itself */
        public String thumbnailSize;
    }

    public static class DownloadResult {
        public InputStream downloadStream;
        public Long contentLength;

        public void close() {
            try {
                downloadStream.close();
            } catch (IOException ex) {
            }
        }
    }

    public static class UploadOptions {
        /** Replaces a file of the same name; without it the server may choose another name. */
        public boolean forceOverwrite;
        public Request.TransferCallback callback;
    }
}
