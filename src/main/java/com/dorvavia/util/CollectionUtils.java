package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Miscellaneous collection utilities.
 */
@PublicApi
public class CollectionUtils {
    /**
     * Collect enumeration elements into a collection.
     */
    public static Collection collect(Enumeration enumeration) {
        // A LinkedList keeps enumeration order and accepts null and duplicate elements as they
        // come.
        Collection collection = new LinkedList();

        while (enumeration.hasMoreElements()) {
            collection.add(enumeration.nextElement());
        }

        return collection;
    }

    /**
     * Collect iterator elements into a collection.
     */
    public static Collection collect(Iterator iterator) {
        Collection collection = new LinkedList();

        return collectInto(iterator, collection);
    }

    /**
     * Collect array elements into a collection.
     */
    public static Collection collect(Object array[]) {
        Collection collection = new LinkedList();

        return collectInto(array, collection);
    }

    /**
     * Collect iterator elements into given collection.
     */
    public static Collection collectInto(Iterator iterator,
            Collection collection) {
        // This exhausts the iterator. The given collection itself is returned, not a copy, so
        // calls can be chained.
        while (iterator.hasNext()) {
            collection.add(iterator.next());
        }

        return collection;
    }

    /**
     * Collect array elements into given collection.
     */
    public static Collection collectInto(Object array[], Collection collection) {
        // An empty array leaves the collection unchanged; a null array throws
        // NullPointerException.
        for (int idx = 0; idx < array.length; idx++) {
            collection.add(array[idx]);
        }

        return collection;
    }
}
