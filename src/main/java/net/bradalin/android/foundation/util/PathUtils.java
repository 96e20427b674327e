/*
 * String helpers for slash-separated paths: splitting into components and joining them, parent and
 * last component, and extension and base name around the last dot.
 */
package net.bradalin.android.foundation.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathUtils {

    /**
     * The first array element is dropped, assuming an absolute path: /a/b splits to "", a, b and
     * yields [a, b], while / yields an empty list.
     */
    public static ArrayList<String> split(String path) {
        String[] parts = path.split("/");

        if (parts.length <= 1) {
            return new ArrayList<String>();
        } else {
            return new ArrayList<String>(Arrays.asList(parts).subList(1, parts.length));
        }
    }

    public static String join(List<String> parts) {
        StringBuilder s = new StringBuilder();

        for (String p : parts) {
            s.append("/").append(p);
        }

        return s.toString();
    }

    public static String parent(String path) {
        ArrayList<String> parts = split(path);

        if (parts.size() < 1) {
            return null;
        } else if (parts.size() == 1) {
            // parent("/a") is "/", parent("/a/b/c") is "/a/b" and parent("/") is null.
            return "/";
        } else {
            return join(parts.subList(0, parts.size() - 1));
        }
    }

    public static String join(String p1, String p2) {
        // A slash is inserted only when neither side supplies one: join("/a", "b") and join("/a/",
        // "b") both give /a/b.
        return p1 + ((p1.endsWith("/") || (p2.startsWith("/"))) ? "" : "/") + p2;
    }

    public static String last(String p) {
        String[] parts = p.split("/");

        return (parts.length > 0) ? parts[parts.length - 1] : null;
    }

    public static String getExtension(String p) {
        int i = p.lastIndexOf(".");

        return (i >= 0) ? p.substring(i + 1) : "";
    }

    public static String getBaseName(String p) {
        // A leading dot means no base name: ".profile" gives "", "photo.jpg" gives photo, and a
        // name with no dot is returned unchanged.
        int i = p.lastIndexOf(".");

        if (i == 0) {
            p = "";
        } else if (i > 0) {
            p = p.substring(0, i);
        }

        return p;
    }
}
