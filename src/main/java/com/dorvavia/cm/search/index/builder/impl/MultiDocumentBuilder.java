/*
 * Runs each builder in the list, in list order, on the same document and candidate, so all of them
 * add fields to one shared document. Their return values are ignored, and an exception from one,
 * such as NoSuchContentExeption, ends the loop before later builders run.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.common.logging.LogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;

/**
 * A DocumentBuilder that lets each of a list of document builders populate
 * the document in turn.
 */
public class MultiDocumentBuilder implements DocumentBuilder
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * The list reference is stored without a copy, so later changes to it are seen, and an empty
     * list leaves the document untouched.
     */
    private final List<DocumentBuilder> documentBuilders;

    public MultiDocumentBuilder(List<DocumentBuilder> documentBuilders)
    {
        this.documentBuilders = documentBuilders;
    }

    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        for (DocumentBuilder documentBuilder : documentBuilders)
        {
            // The level check skips building the message string when FINER logging is off.
            if (LOG.isLoggable(Level.FINER))
            {
                LOG.log(Level.FINER, "Populate document with " + documentBuilder
                    + " for " + candidate);
            }

            documentBuilder.populateDocument(indexContext, document, candidate);
        }

        return false;
    }
}
