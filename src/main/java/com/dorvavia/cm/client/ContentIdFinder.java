/*
 * Builds a database search for content ids committed after a given time and runs it against a
 * ReadOnlyCMServer. The constructor fixes the sort order, version filter and major filter, so each
 * findContents call differs only in its time bound.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;

/**
 * Helper class to find content ids of specific versions using the
 * committed time field in the database.
 */
public class ContentIdFinder {
    public static final int SORT_ASCENDING = 2;
    public static final int SORT_DESCENDING = 1;

    private final ReadOnlyCMServer _cmServer;
    private final int _sortOrder;
    private final int _symbolicVersion;
    private final int[] _majors;

    /**
     * 
     * @param cmServer
     * @param sortOrder
     * @param symbolicVersion
     *            -2 means all versions.
     * @param majors
     *            no restrictions if not specified.
     */
    public ContentIdFinder(ReadOnlyCMServer cmServer,
            int sortOrder, int symbolicVersion, int ... majors) {
        _cmServer = cmServer;
        _majors = majors;
        _symbolicVersion = symbolicVersion;
        _sortOrder = sortOrder;
    }

    public VersionedContentId[] findContents() throws CMException {
        return findContents(0);
    }

    public VersionedContentId[] findContents(long commitTime) throws CMException {
        SearchExpression se = 
        	CommittedTime.after(commitTime, _sortOrder);

        // A value of -2 adds no Version term, so every version matches.
        if (_symbolicVersion != -2) {
            se = se.and(new Version(_symbolicVersion));
        }

        // An empty varargs call gives a zero-length array, which like null leaves the search
        // unrestricted by major.
        if (_majors != null && _majors.length > 0) {
            SearchExpression majors = null;

            // Majors are ORed together, then ANDed with the time condition. For majors {1, 3},
            // Major(1).or(Major(3)) is built, so a content matches either major.
            for (int major : _majors) {
                if (majors == null) {
                    majors = new Major(major);
                } else {
                    majors = majors.or(new Major(major));
                }
            }

            se = se.and(majors);
        }
        
        return _cmServer.findContentIdsBySearchExpression(se);
    }

}
