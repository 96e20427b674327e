package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Jobs implements Serializable {
    public List<Job> jobs;

    public static class Job implements Serializable {
        public String id;
        public String type;
        /** new, running, done or failed */
        public String state;
        public int progress;
        public Long created;
        public Map<String, Object> parameters;
        public Map<String, Object> result;
    }

    public static class JobMountPath implements Serializable {
        public String mountId;
        public String path;
    }

    public static class JobMountPathPair implements Serializable {
        public JobMountPath src;
        public JobMountPath dst;
    }

    public static class JobCopyFiles {
        public static final String CONFLICT_RESOLUTION_NONE = "NONE";
    }

    public static class JobMoveFiles {
        public static final String CONFLICT_RESOLUTION_NONE = "NONE";
    }
}
