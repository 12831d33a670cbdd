package com.dorvavia.cm.search.index.search.impl.timeslicing;

/**
 * Unchecked even though findLatest declares it. LatestSearch catches it to fall back.
 */
public class MaxSearchesReachedException extends RuntimeException {

    public MaxSearchesReachedException(String string) {
        super(string);
    }
}
