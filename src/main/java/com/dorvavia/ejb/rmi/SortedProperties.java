package com.dorvavia.ejb.rmi;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class SortedProperties extends Properties {
    /**
     * Returns an enumeration of the keys in this property list,
     * where the keys are sorted.
     *
     * @return  an enumeration of the keys in this property list, where
     *          the keys are sorted.
     * @see     java.util.Enumeration
     * @see     java.util.Properties#defaults
     * @see     java.util.Properties#keys()
     */
    public Enumeration keys() {
        // Sorted copy of the keys, so later changes to the properties do not affect this
        // enumeration. Keys must be mutually comparable, such as all Strings, or TreeSet throws
        // ClassCastException.
        Set keySet = new TreeSet(keySet());
        
        final Iterator sortit = keySet.iterator();
        return new Enumeration() {
                public boolean hasMoreElements() {
                    return sortit.hasNext();
                }
                
                public Object nextElement() {
                    return sortit.next();
                }
            };
    }
}
