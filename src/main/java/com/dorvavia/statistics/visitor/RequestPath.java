package com.dorvavia.statistics.visitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A request path split at '/' into its parts; empty parts are dropped, so "/a//b/" is {a, b}
 * and "/" has no parts.
 */
public class RequestPath implements Serializable {
    static final long serialVersionUID = 1209887063356206451L;

    public String[] path;

    public RequestPath(String pathStr) {
        List<String> parts = new ArrayList<String>();
        if (pathStr != null) {
            StringTokenizer st = new StringTokenizer(pathStr, "/");
            while (st.hasMoreTokens()) {
                parts.add(st.nextToken());
            }
        }
        path = parts.toArray(new String[parts.size()]);
    }

    public RequestPath(String[] path) {
        this.path = path;
    }

    public int getLength() {
        return path.length;
    }

    /** The path of the first levels parts. */
    public RequestPath sub(int levels) {
        String[] p = new String[Math.min(levels, path.length)];
        System.arraycopy(path, 0, p, 0, p.length);
        return new RequestPath(p);
    }

    /**
     * Part number level, counted from 1; defaultValue for level 0 and null beyond the last part.
     */
    public String getPart(int level, String defaultValue) {
        if (level <= 0) {
            return defaultValue;
        }
        if (level > path.length) {
            return null;
        }
        return path[level - 1];
    }

    /** True if other lies below this path. */
    public boolean isAncestorOf(RequestPath other) {
        if (other.path.length <= path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!path[i].equals(other.path[i])) {
                return false;
            }
        }
        return true;
    }

    /** True if other lies directly below this path. */
    public boolean isParentOf(RequestPath other) {
        return other.path.length == path.length + 1 && isAncestorOf(other);
    }

    /** "/" and the first levels parts joined with '/'. */
    public String toString(int levels) {
        StringBuffer buf = new StringBuffer("/");
        for (int i = 0; i < levels && i < path.length; i++) {
            if (i > 0) {
                buf.append('/');
            }
            buf.append(path[i]);
        }
        return buf.toString();
    }

    public String toString() {
        return toString(path.length);
    }

    public boolean equals(Object obj) {
        return obj instanceof RequestPath && Arrays.equals(path, ((RequestPath) obj).path);
    }

    public int hashCode() {
        return Arrays.hashCode(path);
    }
}
