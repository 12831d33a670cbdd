/*
 * Builds a ContentListSimple from the given content IDs and storage group and exposes it only
 * through the unmodifiable wrapper, so every change attempt throws.
 */
package com.dorvavia.cm.collections.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.UnmodifiableContentList;

import java.util.List;

/**
 * An unmodifiable wrapper for {@link ContentListSimple}.
 */
public class ContentListAdapter extends UnmodifiableContentList {
	public ContentListAdapter(List<ContentId> source,
			String contentListStorageGroup) {
		super(new ContentListSimple(source, contentListStorageGroup));
	}

}
