package com.dorvavia.cm.collections.iterator.impl;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.collections.IteratorFiltered;

import java.util.Iterator;

/**
 * An iterator implementation for content read, it will act as a filter for read
 * permission of each content.
 */
public class IteratorReadableContent extends IteratorFiltered<ContentRead> {

    /**
     * Items whose content fails the READ check in ReadPermissionFilter are dropped from the
     * wrapped iterator.
     */
    public IteratorReadableContent(Iterator<ContentRead> contentIterator) {
        super(contentIterator, new ReadPermissionFilter());

    }

}
