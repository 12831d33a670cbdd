/*
 * Reads metadata from a policy and hands its dimensions to three index builders, which each add
 * their part to the same index document. The builders are supplied at construction and kept for
 * the object's life, so index can be called repeatedly with different documents and policies.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderCategorizationAttributes;
import com.dorvavia.indexer.builder.BuilderCategoryLabels;
import com.dorvavia.indexer.builder.IndexDocument;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.util.MetadataPolicyUtil;

public class BuilderCategorizationFromPolicy {
    
    private final BuilderCategorization builderCategorization;
    private final BuilderCategoryLabels builderCategoryLabels;
    private final BuilderCategorizationAttributes builderCategorizationAttributes;
    
    private MetadataPolicyUtil metadataUtil = new MetadataPolicyUtil();
    
    public BuilderCategorizationFromPolicy(BuilderCategorization builderCategorization, BuilderCategoryLabels builderCategoryLabels, BuilderCategorizationAttributes builderCategorizationAttributes) {
        this.builderCategorization = builderCategorization;
        this.builderCategoryLabels = builderCategoryLabels;
        this.builderCategorizationAttributes = builderCategorizationAttributes;
    }
    
    /**
     * When the policy yields no metadata, the document is left untouched and no builder runs.
     * Otherwise all three builders receive the same dimensions, in the order categorization,
     * labels, attributes.
     */
    public void index(IndexDocument document, Policy policy) throws CMException {
        Metadata metadata = metadataUtil.getMetadataFromPolicy(policy);
        if (metadata != null) {
            builderCategorization.index(document, metadata.getDimensions());
            builderCategoryLabels.index(document, metadata.getDimensions());
            builderCategorizationAttributes.index(document, metadata.getDimensions());
        }
    }
}
