/*
 * Indexes whether OnlineState counts the candidate's content as online, as an onlinestate field
 * holding the string form of isOnline. The content comes from the index context's CM server by
 * candidate id. A ContentOperationFailedException is rethrown as the unchecked
 * NoSuchContentExeption, while any other CMException is logged as a warning and the document is
 * left without the field.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Adds the online state information to the search index.
 */
public class OnlineStateDocumentBuilder implements DocumentBuilder
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Decides the online state for each content and is held as given.
     */
    private final OnlineState onlineState;

    public OnlineStateDocumentBuilder(OnlineState onlineState)
    {
        this.onlineState = onlineState;
    }

    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        try
        {
            PolicyCMServer cmServer = indexContext.getCMServer();

            ContentRead content = cmServer.getContent(candidate.getId());

            // The value is one unstored term, so searches must match its exact text and hits do
            // not return it.
            Field field = new Field("onlinestate", String.valueOf(onlineState
                .isOnline(content)), Field.Store.NO, Field.Index.UN_TOKENIZED);

            LuceneDocumentLegacyTranslator.addToDocument(document, field);
        }
        catch (ContentOperationFailedException e)
        {
            throw new StandardPolicyDocumentBuilder.NoSuchContentExeption(candidate.getId(), e);
        }
        catch (CMException e)
        {
            LOG.log(Level.WARNING, "Exception while populating document", e);
        }

        // Every path that does not throw returns false.
        return false;
    }
}
