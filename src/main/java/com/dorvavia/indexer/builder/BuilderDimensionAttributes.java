/*
 * Derives a per-dimension attribute field name by putting "categorization_attr_" before the
 * dimension id, with spaces replaced by underscores.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.metadata.Dimension;

public class BuilderDimensionAttributes {
    public BuilderDimensionAttributes() {
    }

    public void index(IndexDocument document, Dimension dimension) {
    }

    static String getFieldName(Dimension dimension) {
        return "categorization_attr_" + convertIdToFieldName(dimension.getId());
    }

    static String convertIdToFieldName(String id) {
        return id.replace(' ', '_');
    }
}
