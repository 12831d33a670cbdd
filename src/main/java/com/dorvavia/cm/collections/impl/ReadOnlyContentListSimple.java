/*
 * Wraps a ContentListSimple built from a list of content IDs, with or without a storage group, in
 * the unmodifiable wrapper; reads reach the simple list, and any change attempt throws
 * UnsupportedOperationException.
 */
package com.dorvavia.cm.collections.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.UnmodifiableContentList;

import java.util.List;

/**
 * A read-only content list for contents.
 */
public class ReadOnlyContentListSimple extends UnmodifiableContentList {
	public ReadOnlyContentListSimple(List<ContentId> contentIds) {
		super(new ContentListSimple(contentIds));
	}

	public ReadOnlyContentListSimple(List<ContentId> contentIds,
			String storageGroup) {
		super(new ContentListSimple(contentIds, storageGroup));
	}

}
