/*
 * Contract for writing a content's ACL into the XML element that represents that content.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.user.server.Acl;

import org.w3c.dom.Element;

public interface AclExporter {
	void exportAcl(Element contentElement, Acl acl, ContentRead contentWithAcl);
}
