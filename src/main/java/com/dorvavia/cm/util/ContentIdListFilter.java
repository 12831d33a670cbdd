package com.dorvavia.cm.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.logging.LogUtil;

import java.util.List;
import java.util.logging.Logger;

public class ContentIdListFilter {
	protected static Logger LOG = LogUtil.getLog();
	
	ContentIdFilter _filter;

	public ContentIdListFilter(ContentIdFilter filter) {
		_filter = filter;
	}

	/**
	 * Filter a list of ContentIds. Returns the indices of the accepted ids,
	 * at most the specified max.
	 */
	public int[] filter(List contentIds, int limit) {
		// Uses the filter given to the constructor.
		return filter(contentIds, _filter, limit);
	}	
	
	/**
	 * Filter a list of ContentIds. Returns the indices of the accepted ids,
	 * at most the specified max.
	 */
	public static int[] filter(List contentIds, ContentIdFilter filter, int limit) {
		// limit must not be negative, or the array allocation throws. A limit of 0 returns an
		// empty array without calling the filter.
		int[] result = new int[limit];
		int added = 0;
		
		// Stops scanning as soon as limit indices are collected. Example: five ids, limit 2,
		// accepted indices 1, 3 and 4 gives [1, 3].
		for (int i = 0; i < contentIds.size() && added < limit; i++) {
			// Every element must be a ContentId, or a ClassCastException is thrown.
			ContentId id = (ContentId) contentIds.get(i);
			
			if (filter.accept(id)) {
				result[added++] = i;
			}
		}

		// Trims the array when fewer than limit ids were accepted, so its length always equals the
		// number of hits.
		if (added < limit) {
			int[] tmp = new int[added];
			System.arraycopy(result, 0, tmp, 0, added);
			result = tmp;
		}
		
		return result;
	}
}
