package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A class which implements a simple, serializable Enumeration.
 */
@PublicApi
public class SerializableEnumeration implements Enumeration, Serializable
{
    /** All the elements of the Enumeration */
    protected Vector elements = new Vector();
    /** The number of elements in the enumeration */
    protected int numElements;
    /** The index of the next element */
    protected int nextElement;
    
    /**
     * Constructs a new, serializable Enumeration from an "old"
     * Enumeration.
     * 
     * @param enumeration The "old" Enumeration (can be null).
     */
    public SerializableEnumeration(Enumeration enumeration)
    {
        addElements(enumeration);
        nextElement = 0;
    }
    
    /**
     * Constructs a new, serializable Enumeration from an Iterator.
     * 
     * @param iterator The Iterator whom's items should be contained by the new
     * Enumeration.
     */
    public SerializableEnumeration(Iterator iterator)
    {
        addElements(iterator);
        nextElement = 0;
    }
    
    public void addElements(Enumeration enumeration)
    {
        if (enumeration != null)
        {
            while (enumeration.hasMoreElements())
                elements.addElement(enumeration.nextElement());
        }
        
        numElements = elements.size();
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
    
    public boolean hasMoreElements()
    {
        return nextElement < numElements;
    }
    
    public Object nextElement() throws NoSuchElementException
    {
        if ( nextElement >= numElements )
            throw new NoSuchElementException();
        
        return elements.elementAt(nextElement++);
    }
}
