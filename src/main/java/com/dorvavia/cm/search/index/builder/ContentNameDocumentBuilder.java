/*
 * Adds only a content's name to a Lucene document: a stored, tokenized "name" field boosted 2, and
 * an unstored "text" copy, the same pair ContentDocumentBuilder writes.
 */
package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * {@link DocumentBuilder} that handles the name fields of a content.
 */
@PublicApi
public class ContentNameDocumentBuilder implements DocumentBuilder {
    private static String CLASS = ContentNameDocumentBuilder.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public ContentNameDocumentBuilder() {
    }

    public boolean populateDocument(IndexContext indexContext,
            Document document, Candidate candidate) {
        try {
            ContentId id = candidate.getId();

            if (id != null) {

                // Reads the content through its policy rather than with getContent. A failed read
                // is not mapped to NoSuchContentExeption; every exception is logged at WARNING and
                // swallowed.
                ContentRead contentRead = indexContext.getCMServer()
                        .getPolicy(id).getContent();

                String name = contentRead.getName();
                if (name != null) {
                    Field nameField = new Field("name", name,
                            Field.Store.YES, Field.Index.TOKENIZED);
                    // Raises the weight of name matches relative to unboosted fields when results
                    // are scored.
                    nameField.setBoost(2f);
                    LuceneDocumentLegacyTranslator.addToDocument(document, nameField);
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                            name,
                            Field.Store.NO, Field.Index.TOKENIZED));
                }
            }

        } 
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateDocument", "Exception while populating document", e);
        }

        // Always false, so the builders after it are never stopped.
        return false;
    }


}
