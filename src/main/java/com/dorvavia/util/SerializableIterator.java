package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A class which implements a simple, serializable Iterator.
 */
@PublicApi
public class SerializableIterator implements Iterator, Serializable
{
    /** All the elements of the Iterator */
    protected Vector elements = new Vector();
    /** The number of elements in the Iterator */
    protected int numElements;
    /** The index of the next element */
    protected int nextElement;
    
    /**
     * Constructs a new, serializable Iterator from an "old" Iterator.
     * 
     * @param iterator The "old" Iterator (can be null).
     */
    public SerializableIterator(Iterator iterator)
    {
        addElements(iterator);
        nextElement = 0;
    }

    public void addElements(Iterator iterator)
    {
        if (iterator != null)
        {
            while (iterator.hasNext())
                elements.addElement(iterator.next());
        }
        
        numElements = elements.size();
    }
    
    public void addElement(Object elmt)
    {
        if(elmt != null)
        {
            elements.addElement(elmt);
            numElements++;
        }
    }
    
    public boolean hasNext()
    {
        return nextElement < numElements;
    }
    
    public Object next() throws NoSuchElementException
    {
        if ( nextElement >= numElements )
            throw new NoSuchElementException();
        
        return elements.elementAt(nextElement++);
    }

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("PrincipalIdIterator.remove()");
	}
}
