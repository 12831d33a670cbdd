/*
 * An iterator provider policy that iterates a content list in sequence. A new
 * InSequenceContentListIterator is built over the given list on each call.
 */
package com.dorvavia.siteengine.collection.publishingqueue.iterator;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.iterator.InSequenceContentListIterator;
import com.dorvavia.cm.policy.PolicyImplBase;

import java.util.ListIterator;

public class InSequenceContentListIteratorPolicy extends PolicyImplBase implements ContentListIteratorProvider {

    public ListIterator getIterator(ContentList contentList) {
        return new InSequenceContentListIterator(contentList);
    }
}
