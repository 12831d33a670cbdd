/*
 * Records, for the candidate's content, the result of InboxFlags.showInInbox as a showininbox
 * field, so searches can filter on it. The content is loaded by candidate id from the index
 * context's CM server. ContentOperationFailedException becomes the unchecked NoSuchContentExeption
 * for the caller, and other CMException failures are only logged, which leaves the document
 * without the field.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.cm.app.inbox.InboxFlags;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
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
 * Adds showininbox flag.
 */
public class InboxDocumentBuilder implements DocumentBuilder
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Decides the flag value for each content and is held as given.
     */
    private final InboxFlags inboxFlags;

    public InboxDocumentBuilder(InboxFlags inboxFlags)
    {
        this.inboxFlags = inboxFlags;
    }

    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        try
        {
            PolicyCMServer cmServer = indexContext.getCMServer();
            ContentRead content = cmServer.getContent(candidate.getId());

            // String.valueOf turns the flag into text, which is indexed as one unstored term, so
            // queries must match that exact text and hits do not return it.
            Field field = new Field("showininbox", String.valueOf(inboxFlags
                .showInInbox(content)), Field.Store.NO, Field.Index.UN_TOKENIZED);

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

        // False is returned whenever no exception is thrown.
        return false;
    }

}
