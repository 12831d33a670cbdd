package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentXmlTransformerCreateBatch
    implements
        XmlTransformer
{
    protected static Logger LOG = LogUtil.getLog();

    /**
     * Wraps the content element in a batch element, making the content a
     * child of the batch.
     */
    public void transform(Document doc)
        throws InvalidContentXmlException
    {
        wrapDocumentInBatch(doc);
    }

    /**
     * Creates a batch element, appends the content to it and makes the batch
     * element the document element.
     */
    private void wrapDocumentInBatch(Document doc)
    {
        Element contentTag = doc.getDocumentElement();
        // The content root must be detached first, because a document holds only one element child
        // and appending the batch alongside it would fail.
        doc.removeChild(contentTag);

        Element batchTag = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "batch");
        batchTag.appendChild(contentTag);

        // The content element is now nested, so lookups that expect it at the root must search
        // descendants.
        doc.appendChild(batchTag);
    }
}
