package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SearchResult implements Serializable {
    public List<SearchHit> hits;
    /** The mounts of all hits, by id. */
    public Map<String, Mounts.Mount> mounts;

    public static class SearchHit implements Serializable {
        public String mountId;
        public String path;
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
