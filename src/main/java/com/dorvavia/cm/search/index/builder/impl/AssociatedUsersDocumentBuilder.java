/*
 * Indexes the login names that the associated-user accessor returns for a candidate's content,
 * adding one associateduser field per name so a search can find a resource by a user linked to it.
 * The content is fetched by candidate id from the index context's CM server. A
 * ContentOperationFailedException is rethrown as NoSuchContentExeption, and any other CMException
 * is logged as a warning so indexing goes on.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.cm.app.inbox.impl.AssociatedUserAccessor;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Adds all the associated users of a resource.
 */
public class AssociatedUsersDocumentBuilder implements DocumentBuilder
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Supplies the login names; it is held as given and is used on every call.
     */
    private final AssociatedUserAccessor associatedUserAccessor;

    public AssociatedUsersDocumentBuilder(AssociatedUserAccessor associatedUsers)
    {
        this.associatedUserAccessor = associatedUsers;
    }

    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        try
        {
            ContentRead content = indexContext.getCMServer().getContent(candidate.getId());

            List<String> associatedUsers = associatedUserAccessor.getAssociatedUsers(content);

            // An empty list adds no field, and a name that appears twice adds two fields, since
            // nothing filters the list.
            for (String loginName : associatedUsers)
            {
                // UN_TOKENIZED keeps the whole login name as one term, so only an exact match
                // finds the document, and Store.NO means the name is not returned with hits.
                Field field = new Field("associateduser", loginName, Field.Store.NO,
                    Field.Index.UN_TOKENIZED);

                LuceneDocumentLegacyTranslator.addToDocument(document, field);
            }
        }
        catch (ContentOperationFailedException e)
        {
            // The exception must be unchecked, because this method declares no checked exceptions,
            // so it reaches the caller of populateDocument.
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
