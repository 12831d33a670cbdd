/*
 * Filters time bins by the depth of their key read as a request path. A key that is not a
 * RequestPath is parsed from its toString, so "/a/b" counts as two levels.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;

/**
 * Accepts keys that are request paths with minLevels to maxLevels parts.
 */
public class RequestPathKeyFilter implements TimeBinFilter {
    protected int minLevels;
    protected int maxLevels;

    public RequestPathKeyFilter(int minLevels, int maxLevels) {
        this.minLevels = minLevels;
        this.maxLevels = maxLevels;
    }

    public boolean accept(Object key, TimeBin bin) {
        if (key == null) {
            return false;
        }
        RequestPath path = key instanceof RequestPath ? (RequestPath) key : new RequestPath(key.toString());
        // Both bounds are inclusive.
        return path.getLength() >= minLevels && path.getLength() <= maxLevels;
    }
}
