/*
 * Keeps BuilderDimension's indexing unchanged but builds query clauses with
 * MetadataQueryBuilderLucene, which escapes values for the Lucene query parser.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.search.metadata.MetadataQueryBuilder;

public class BuilderDimensionLucene extends BuilderDimension {
    @Override
    protected MetadataQueryBuilder getQueryBuilder() {
        return new MetadataQueryBuilderLucene();
    }
}
