package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Returns a certain range from an iterator
 */
@PublicApi
public class IteratorRange implements Iterator {
    
    protected static final String CLASS = IteratorRange.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * A new iterator that skips a few objects
     * from the iterators results and stops afterwards.
     * @param iterator the iterator wrapped in this iterator.
     * @param from the number of objects that should be
     * skipped.
     * @param to_ if >= 0 the iterator stops 
     * when that many entries have been returned.
     */
    public IteratorRange(Iterator iterator, int from, int to_) {
        if (iterator == null) {
            logger.logp(Level.SEVERE, CLASS, "IteratorRange", "null iterator");
        }
        this.iterator = iterator;
        this.maxEntries = to_;
        cnt = 0;
        // Skipping happens eagerly, here in the constructor. If from is zero or negative, nothing
        // is skipped. If from exceeds the remaining count, the wrapped iterator is left exhausted.
        for (int i = 0; i < from; i++)
            if (iterator.hasNext()) {
                iterator.next();
            } else {
                break; // no need to skip the rest
            }
    }

    
    public boolean hasNext() {
        // to_ counts returned entries; it is not an end index. For example, from=2 and to_=3 yield
        // the 3rd, 4th and 5th elements.
        if (maxEntries >= 0 && cnt >= maxEntries)
            return false;
        return iterator.hasNext();
    }
    
    public Object next() {
        // Past the limit this returns null. Below it, the wrapped iterator's own end-of-data
        // behaviour applies.
        if (maxEntries >= 0 && cnt >= maxEntries)
            return null;
        cnt++;
        return iterator.next();
    }
    
    public void remove() {
        throw new UnsupportedOperationException("stupid call");
    }

    
    // The iterator wrapped.
    protected Iterator iterator;
    
    // The maximum number of entries. A negative value means unlimited.
    protected int maxEntries;
    
    // Current count.
    protected int cnt;
}
