/*
 * Supplies a list iterator for a given content list, used when wrapping lists.
 */
package com.dorvavia.siteengine.collection.publishingqueue.iterator;

import com.dorvavia.cm.collections.ContentList;

import java.util.ListIterator;

public interface ContentListIteratorProvider {
    ListIterator getIterator(ContentList contentList);
}
