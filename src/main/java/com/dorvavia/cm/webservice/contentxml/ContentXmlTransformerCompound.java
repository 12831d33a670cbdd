/*
 * Applies a fixed array of transformers to one document in array order, so each sees the earlier
 * ones' changes, and the first exception stops the rest.
 */
package com.dorvavia.cm.webservice.contentxml;

import org.w3c.dom.Document;

public class ContentXmlTransformerCompound implements XmlTransformer
{
    private final XmlTransformer[] transformers;

    public ContentXmlTransformerCompound(XmlTransformer[] transformers)
    {
        this.transformers = transformers;
    }

    public void transform(Document document) throws InvalidContentXmlException
    {
        for (int i = 0; i < transformers.length; i++) {
            transformers[i].transform(document);
        }
    }
}
