package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

public class Shared implements Serializable {
    public List<SharedFile> files;

    public static class SharedFile implements Serializable {
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
    }
}
