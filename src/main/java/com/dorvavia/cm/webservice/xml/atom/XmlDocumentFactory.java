/*
 * Contract for turning a model object into a new DOM document.
 */
package com.dorvavia.cm.webservice.xml.atom;

import org.w3c.dom.Document;

public interface XmlDocumentFactory
{
    public Document createXmlDocument(Object object);
}
