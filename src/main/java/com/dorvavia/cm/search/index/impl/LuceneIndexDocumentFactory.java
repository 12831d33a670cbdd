/*
 * Wraps each given Lucene Document in a new LuceneIndexDocument that writes fields into that same
 * document.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.indexer.builder.IndexDocument;

import org.apache.lucene.document.Document;

public class LuceneIndexDocumentFactory
{
    public IndexDocument createDocument(Document document) {
        return new LuceneIndexDocument(document);
    }
}
