/*
 * An iterator provider policy that returns a new RandomContentListIterator over the given list on
 * each call. The value 10 is passed as its second argument.
 */
package com.dorvavia.siteengine.collection.publishingqueue.iterator;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.iterator.RandomContentListIterator;
import com.dorvavia.cm.policy.PolicyImplBase;

import java.util.ListIterator;

public class RandomContentListIteratorPolicy extends PolicyImplBase implements ContentListIteratorProvider {
    public ListIterator getIterator(ContentList contentList) {
         return new RandomContentListIterator(contentList, 10);
    }
}
