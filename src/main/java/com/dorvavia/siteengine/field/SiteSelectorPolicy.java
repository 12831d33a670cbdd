/*
 * A content tree selection field that adds index data and can append selections from a string.
 * When a search document is built, it indexes the parent hierarchy of each selected reference into
 * that document. It can also append a selection given either as a content ID string or as an
 * external ID. Duplicate selections are ignored, and the stored count is kept in step with the
 * list.
 */
package com.dorvavia.siteengine.field;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.siteengine.search.ParentHierarchyIndexer;
import com.dorvavia.siteengine.search.ParentHierarchyIndexerFactory;

import java.util.logging.Level;

import org.apache.lucene.document.Document;

/**
 * This policy works like its super, except that it indexes the parent hierarchy of
 * each selected reference into the index document.
 */
public class SiteSelectorPolicy extends ContentTreeSelectPolicy implements DocumentBuilder {
    private ParentHierarchyIndexerFactory parentHierarchyIndexerFactory = new ParentHierarchyIndexerFactory();

    /**
     * Index the parent hierarchy of each reference into the document.
     */
    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate) {
        try {
            // A new indexer is created for each reference, each writing into the same Lucene
            // document.
            ContentId[] references = getReferences();

            for (int i = 0; i < references.length; i++) {
                ParentHierarchyIndexer indexer = parentHierarchyIndexerFactory.createParentHierarchyIndexer(getCMServer(),
                        document, false);

                indexer.indexParentHierarchy(references[i]);
            }
        } catch (CMException e) {
            // A CMException from any reference stops the loop, so later references are not
            // indexed.
            logger.log(Level.WARNING, "Failed to index site publication selection");
        }

        // The result is false whether or not indexing succeeded.
        return false;
    }

    public void setAddSelection(String addContentId) throws CMException {
        if (addContentId != null) {
            addContentId = addContentId.trim();
        }

        ContentId contentId = null;

        // A string that does not parse as a content ID is treated as an external ID and resolved
        // through the server.
        try {
            contentId = ContentIdFactory.createContentId(addContentId);
        } catch (IllegalArgumentException e) {
            ExternalContentId externalContentId = new ExternalContentId(addContentId);
            contentId = getCMServer().findContentIdByExternalId(externalContentId);

            if (contentId == null) {
                logger.warning("Failed to add '" + addContentId + "' to selection, no such external ID exists.");
                return;
            }
        }

        ContentId[] references = getReferences();

        // Version is ignored, so another version of an already selected content is not added
        // again.
        for (ContentId reference : references) {
            if (contentId.equalsIgnoreVersion(reference)) {
                return;
            }
        }

        // The new reference goes at the next free index. For example, with two references it is
        // written at index 2, its parent reference at index 2 is cleared, and "count" becomes "3".
        setReference(contentId, references.length);

        setParentReference(null, references.length);

        setComponent("count", Integer.toString(references.length + 1));
    }
}
