/*
 * Adapts ContentIdFinder to the CMChangesProvider interface. The finder is built once in the
 * constructor, searching any version with no major restriction, and each getChangedContents call
 * runs a fresh search after the given commit time.
 */
package com.dorvavia.cm.changes;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentIdFinder;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.Arrays;
import java.util.List;

public class CMChangesProviderSE implements CMChangesProvider {
    /**
     * These values match ContentIdFinder.SORT_ASCENDING and SORT_DESCENDING and are passed to it
     * unchanged.
     */
    public static final int SORT_ASCENDING = 2;
    public static final int SORT_DESCENDING = 1;

    private ContentIdFinder _contentIdFinder;

    public CMChangesProviderSE(ReadOnlyCMServer cmServer) {
    	this(cmServer, SORT_ASCENDING);
	}

    public CMChangesProviderSE(ReadOnlyCMServer cmServer, int sortOrder) {
    	// -2: any version
    	_contentIdFinder = new ContentIdFinder(cmServer, sortOrder, -2);
	}

	@Override
	public List<VersionedContentId> getChangedContents(long commitTime)
			throws CMException {
		// Arrays.asList returns a fixed-size list backed by the result array, so callers cannot
		// add or remove entries.
		return Arrays.asList(_contentIdFinder.findContents(commitTime));
	}
}
