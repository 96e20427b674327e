package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Mounts implements Serializable {
    public List<Mount> mounts;

    public static class Mount implements Serializable {
        public String id;
        public String name;
        /** device, import or export */
        public String type;
        /** hosted, dropbox, googledrive, onedrive, clouddrive or desktop */
        public String origin;
        /** keyed by Permissions.P names */
        public Map<String, Object> permissions;
        public boolean canWrite;
        public Long spaceTotal;
        public Long spaceUsed;
        public Boolean overQuota;
        public Boolean almostOverQuota;
        public boolean online;
        public boolean isPrimary;
    }
}
