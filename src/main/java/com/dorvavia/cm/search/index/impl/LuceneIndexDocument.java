/*
 * Adapts a Lucene Document to IndexDocument: each added value is converted with toString() and
 * written through the legacy translator as an unstored, untokenized field, so it matches as one
 * exact term but cannot be read back.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.indexer.builder.IndexDocument;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class LuceneIndexDocument implements IndexDocument
{
    private final Document document;

    public LuceneIndexDocument(Document document) {
        this.document = document;
    }

    public void addField(String name, Object value) {
        com.dorvavia.util.impl.LuceneDocumentLegacyTranslator.addToDocument(document,
                new Field(name, value.toString(), Field.Store.NO, Field.Index.UN_TOKENIZED));
    }
}
