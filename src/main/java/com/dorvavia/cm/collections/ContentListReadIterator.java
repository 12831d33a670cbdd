/*
 * Walks a ContentListRead by index, fetching each entry with getEntry as it is reached instead of
 * copying the list first. Both hasNext and next compare the position with the list's current
 * size(), so a list that shrinks during iteration ends early. remove always throws
 * UnsupportedOperationException.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * A read-only Iterator implementation for {@link ContentListRead} objects.
 */
@PublicApi
public class ContentListReadIterator implements Iterator<ContentReference> {

    protected static final String CLASS = ContentListReadIterator.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * The index of the next entry to return. It starts at 0 and rises by one on each call to
     * next().
     */
    int position;
    ContentListRead contentList;

    /**
     * Creates an iterator over the given content list.
     * @param contentList
     */
    public ContentListReadIterator(ContentListRead contentList) {
        this.contentList = contentList;
    }

    /**
     * {@inheritDoc}
     * @throws <tt>NoSuchElementException</tt>, <tt>CMRuntimeException</tt>
     */
    public ContentReference next() throws CMRuntimeException{
        if (hasNext()) {
            try {
                // The post-increment runs before getEntry is called, so if getEntry fails the
                // position has still advanced and the next call moves on to the following index.
                return contentList.getEntry(this.position++);
            } catch(CMException e) {
                throw new CMRuntimeException(e);
            }
        }

        // Reached once position is no longer below size(). The message reports the size at that
        // moment.
        throw new NoSuchElementException("Iterated past list size " + contentList.size());
    }

    /**
     * {@inheritDoc}
     * @throws <tt>CMRuntimeException</tt>
     */
    public boolean hasNext() throws CMRuntimeException {
        return position < contentList.size();
    }

    /**
     * Not supported in read-only view
     */
    public void remove() {
        throw new UnsupportedOperationException(
            "Can't remove entries from a read-only content list");
    }
}
