/*
 * Reads and writes a categorization stored as per-dimension child policies of a content
 * categorization policy. getFrom joins every child's dimension into one Categorization. set first
 * empties each dimension the new categorization lacks, then writes each dimension it has into the
 * child named by that dimension's id, so afterwards only the given dimensions hold categories.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.CategorizationProvider;
import com.dorvavia.cm.app.search.categorization.ContentCategorizationPolicy;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimensionInputPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.List;

/**
 * Class that does get/set/add operations on categorization inside
 * categorization policies
 */
public class CategorizationAccessor {
    /**
     * Every child policy is cast to CategoryDimensionInputPolicy, so a child of any other type
     * makes this throw ClassCastException; with no children the result is an empty categorization.
     */
    public Categorization getFrom(ContentCategorizationPolicy articleCategorizationPolicy) throws CMException {
        CategorizationBuilder categorizationBuilder = Categorization.categorization();
        List<String> childPolicyNames = articleCategorizationPolicy.getChildPolicyNames();
        
        for (String childPolicyName : childPolicyNames) {
            CategoryDimensionInputPolicy childPolicy = (CategoryDimensionInputPolicy) articleCategorizationPolicy.getChildPolicy(childPolicyName);
            categorizationBuilder.withDimensions(childPolicy.getCategorization());
        }
        
        return categorizationBuilder.build();
    }

    /**
     * Clearing runs before writing so that a dimension missing from the new categorization is
     * emptied rather than keeping its old categories; a dimension whose id names no child policy
     * is skipped without error.
     */
    public void set(Categorization categorization, ContentCategorizationPolicy articleCategorizationPolicy) throws CMException {
        clearNonIncludedDimensions(categorization, articleCategorizationPolicy);
        
        for (Dimension dimension : categorization.getDimensions()) {
            CategoryDimensionInputPolicy inputPolicy = (CategoryDimensionInputPolicy) articleCategorizationPolicy.getChildPolicy(dimension.getId());
            if (inputPolicy != null) {
                inputPolicy.setCategorizationForDimension(dimension);
            }
        }        
    }

    /**
     * Example: the input policies hold dimensions "a" and "b" and the categorization contains only
     * "a"; "b" is overwritten with an empty dimension that keeps its id and type, and "a" is left
     * for set to write.
     */
    private void clearNonIncludedDimensions(Categorization categorization, ContentCategorizationPolicy articleCategorizationPolicy) throws CMException {
        
        for (CategoryDimensionInputPolicy dimensionPolicy : articleCategorizationPolicy.getCategoryDimensionInputPolicies()) {
            Dimension dimension = dimensionPolicy.getCategorization();
            String dimensionId = dimension.getId();
            
            if (!categorization.getDimensionMap().containsKey(dimensionId)) {
                Dimension emptyDimension = Categorization.dimension()
                    .id(dimensionId)
                    .withType(dimension.getType())
                    .build();
                dimensionPolicy.setCategorizationForDimension(emptyDimension);
            }
        }
    }

    public void add(Categorization categorization,
            CategorizationProvider articleCategorizationPolicy) {
    }
}
