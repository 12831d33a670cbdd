/*
 * Wraps each metadata value in double quotes for query text. When
 * LuceneDocumentLegacyTranslator.isLucene191() is true the value is quoted unescaped; otherwise
 * QueryParser.escape first escapes its special characters.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.search.metadata.MetadataQueryBuilder;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import org.apache.lucene.queryParser.QueryParser;

public class MetadataQueryBuilderLucene extends MetadataQueryBuilder {
    @Override
    protected String escapeString(String string) {
        if (LuceneDocumentLegacyTranslator.isLucene191()) {
            return '"' + string + '"';
        } else {
            return '"' + QueryParser.escape(string) + '"';
        }
    }
}
