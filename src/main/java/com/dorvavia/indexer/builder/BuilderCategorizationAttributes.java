/*
 * Passes every dimension of a categorization, in list order, to BuilderDimensionAttributes.index
 * for the same document. Unlike BuilderCategorization, it keeps no shared set of paths already
 * indexed.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.metadata.Dimension;

import java.util.List;

public class BuilderCategorizationAttributes {
    private final BuilderDimensionAttributes builderDimension;

    public BuilderCategorizationAttributes(BuilderDimensionAttributes builderDimension) {
        this.builderDimension = builderDimension;
    }

    public void index(IndexDocument document, List<Dimension> categorization) throws CMException {
        for (Dimension dimension : categorization) {
            builderDimension.index(document, dimension);
        }
    }

}
