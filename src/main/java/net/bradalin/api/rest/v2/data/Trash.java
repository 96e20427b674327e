package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Trash implements Serializable {
    public List<TrashFile> files;
    public Map<String, Mounts.Mount> mounts;

    public static class TrashFile implements Serializable {
        public String mountId;
        public String path;
        public String name;
        public String contentType;
        public String versionId;
        public Long size;
        public Long deleted;
    }
}
