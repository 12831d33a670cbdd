/*
 * Contract for applying one XML element's settings to an access control list.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.user.server.Acl;

import org.w3c.dom.Element;

public interface AclElementHandler
{
    public void handle(Element element, Acl acl) throws Exception;
}
