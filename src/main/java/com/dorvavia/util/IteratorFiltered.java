package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * A simple example of how one can create iterators that have very specific
 * functionality.
 *
 * This is a very simple iterator that does nothing more than filters
 * the objects it iterates over by the isAllowed method. By default
 * this method allows everything.
 */

@PublicApi
public class IteratorFiltered implements Iterator {

    public IteratorFiltered(Iterator iterator) {
        this.iterator = iterator;
        peek = null;
    }

    
    /**
     * Subclasses override this to filter. The default accepts every element.
     */
    public boolean isAllowed(Object obj) {
        return true;
    }

    
    public boolean hasNext() {
        
        // Skips rejected elements until one is accepted. A null element from the wrapped iterator
        // is dropped as well, because a null peek means nothing is pending.
        while (peek == null) {
            if (iterator.hasNext()) {
                peek = iterator.next();
                if (!isAllowed(peek))
                    peek = null;
            } else {
                return false;
            }
        }
        return peek != null;
    }
    
    /**
     * When exhausted, this returns null instead of throwing NoSuchElementException.
     */
    public Object next() {
        if (peek != null) {
            Object obj = peek;
            peek = null;
            return obj;
        }
        if (hasNext()) {
            return next();
        }
        return null;
    }
    
    public void remove() {
        throw new UnsupportedOperationException();
    }

    
    protected Iterator iterator;
    protected Object peek;
}
