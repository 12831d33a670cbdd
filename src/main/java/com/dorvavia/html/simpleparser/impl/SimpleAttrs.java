/*
 * Copies a parsed tag's parameters into an attribute list that can be read by position or by name.
 * The constructor reads each parameter once into its own list and map, so later changes made to
 * the tag through setParam do not show up here.
 */
package com.dorvavia.html.simpleparser.impl;

import com.dorvavia.html.simpleparser.Attributes;
import com.dorvavia.html.simpleparser.TagPart;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * An implementation of Attributes for a single tag.
 */
public class SimpleAttrs implements Attributes
{
    ArrayList names = new ArrayList();
    HashMap values = new HashMap();
    
    public SimpleAttrs (TagPart tagPart)
    {
        for (Enumeration e = tagPart.getParamNames(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            names.add(name);
            // The value comes from getParam, so backslash escapes are already removed; for
            // example, a raw value a\\b is stored as a\b.
            values.put(name, tagPart.getParam(name));
        }
    }
    
    public int getLength()
    {
        return names.size();
    }
    
    public String getLocalName (int index)
    {
        return (String)names.get(index);
    }
    
    public String getValue (int index)
    {
        return (String)values.get(names.get(index)); 
    }
    
    /**
     * The namespace uri is ignored and lookup uses only the local name, so a name the tag lacks
     * gives null.
     */
    public String getValue (String uri, String localName)
    {
        return (String)values.get(localName); 
    }
}
