/*
 * Contract for handlers that take what they need from an XMLImporter in init; reflective
 * construction failures propagate.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.xml.parsing.impl.XMLImporter;

import java.lang.reflect.InvocationTargetException;

public interface RegisteredHandler
{
    public void init(XMLImporter ud)
        throws NoSuchMethodException, InstantiationException, 
               IllegalAccessException, InvocationTargetException;
}
