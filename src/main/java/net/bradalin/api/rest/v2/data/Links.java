package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class Links implements Serializable {
    public static class Link implements Serializable {
        public String id;
        public String name;
        public String shortUrl;
        public String password;
        public boolean hasPassword;
    }
}
