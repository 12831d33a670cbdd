package com.dorvavia.cm.webservice.contentxml;

import org.w3c.dom.Document;

/**
 * Modifies the document in place. Nothing is returned.
 */
public interface XmlTransformer
{
    /**
     * Transforms the XML in the document as desired.
     * 
     * @throws InvalidContentXmlException
     */
    void transform(Document contentXML) throws InvalidContentXmlException;
}
