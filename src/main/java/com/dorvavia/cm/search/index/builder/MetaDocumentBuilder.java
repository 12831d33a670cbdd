/*
 * Adds indexing metadata to a document: the candidate's index key and the current time, both
 * stored and untokenized. It reads nothing from the CM server and always returns false.
 */
package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * {@link DocumentBuilder} that handles document from meta data
 * about the document (index info).
 */
@PublicApi
public class MetaDocumentBuilder implements DocumentBuilder {
    private static String CLASS = MetaDocumentBuilder.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public MetaDocumentBuilder() {
    }

    public boolean populateDocument(IndexContext indexContext,
            Document document, Candidate candidate) {
        try {
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("indexkey",
                    candidate.getIndexKey(),
                    Field.Store.YES, Field.Index.UN_TOKENIZED));

            // DateField.timeToString encodes the milliseconds as a string that sorts in time
            // order, which lets "indextime" be compared or ranged as text.
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("indextime",
                    DateField.timeToString(System.currentTimeMillis()),
                    Field.Store.YES, Field.Index.UN_TOKENIZED));
        } catch (Exception e) {
            // The fields are added in order, so if adding the index key fails, the index time is
            // not added either.
            logger.logp(Level.WARNING, CLASS, "populateDocument", "Exception while filling document with metadata", e);
        }

        return false;
    }
}
