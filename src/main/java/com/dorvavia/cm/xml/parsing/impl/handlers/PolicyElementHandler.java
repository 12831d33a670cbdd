/*
 * Contract for handlers that apply one XML element to a Policy.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.policy.Policy;

import org.w3c.dom.Element;

public interface PolicyElementHandler
{
    void handle(Element element, Policy policy) throws Exception;
}
