package com.dorvavia.cm.xml.parsing.impl;

import org.w3c.dom.Element;

/**
 * Action run on each child element when iterating over an element's children.
 */
public interface ElementLambda
{
    void performOnElement(Element element) throws Exception;
}
