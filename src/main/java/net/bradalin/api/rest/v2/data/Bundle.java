package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

/**
 * An item with its children (none for a file).
 */
public class Bundle implements Serializable {
    public BundleFile file;
    public List<BundleFile> files;

    public static class BundleFile implements Serializable {
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        /** The requested item's mount; on a child, set only where a mount or share starts. */
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
        public Bookmarks.Bookmark bookmark;
    }
}
