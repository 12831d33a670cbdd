/*
 * Walks a content list by position in either direction, fetching each entry from the list only
 * when it is asked for. Any CMException is rethrown as a CMRuntimeException. A single cursor sits
 * between entries: next reads at the cursor and then advances, while previous steps back and then
 * reads. Every mutating method throws UnsupportedOperationException.
 */
package com.dorvavia.cm.collections.iterator;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An iterator that iterates over a content list in order of the 
 * content list entries, doing no prefetch of contents.
 */
@PublicApi
public class InSequenceContentListIterator implements ListIterator<ContentReference> {
    private final ContentListRead contentList;

    /**
     * Cursor in the range 0 to size, placed just before the entry that next() would return.
     */
    private int index = 0;

    /**
     * Create a new iterator.
     * 
     * @param contentList the list.
     */
    public InSequenceContentListIterator(ContentListRead contentList) {
        this.contentList = contentList;
    }

    public void add(ContentReference element) {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        // The size is read on every call, so the check follows the list's current length rather
        // than a value fixed at construction.
        return index < contentList.size();
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public ContentReference next() {
        try {
            if (!hasNext()) {
                throw new NoSuchElementException("List size: " +
                        contentList.size() + " Index: " + index);
            }

            // Post-increment: with the cursor at 0 this returns entry 0 and leaves the cursor at
            // 1, so nextIndex then reports 1.
            return contentList.getEntry(index++);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public int nextIndex() {
        return index;
    }

    public ContentReference previous() {
        try {
            if (!hasPrevious()) {
                throw new NoSuchElementException("List size: " +
                        contentList.size() + " Index: " + index);
            }

            // Pre-decrement: with the cursor at 2 this returns entry 1 and leaves the cursor at 1,
            // so a following next() returns that same entry again.
            return contentList.getEntry(--index);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public int previousIndex() {
        // Gives -1 at the start of the list, as the ListIterator contract requires.
        return index - 1;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void set(ContentReference newValue) {
        throw new UnsupportedOperationException();
    }
}
