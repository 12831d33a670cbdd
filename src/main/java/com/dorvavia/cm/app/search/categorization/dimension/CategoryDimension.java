package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;

import java.util.List;

import org.apache.lucene.search.BooleanQuery;

public interface CategoryDimension extends Policy, CategoryDimensionModelTypeDescription {

    /**
     * Returns the InputTemplate that is configured to be used to edit this category
     * dimension.
     *
     * @throws CMException
     */
    public InputTemplate getCategoryDimensionInputPolicyInputTemplate() throws CMException;

    /**
     * The external id names the dimension. AbstractDimensionAccessor uses it as the Dimension id,
     * while DimensionUtil looks dimensions up by getName.
     */
    @Override
    public ExternalContentId getExternalId() throws CMException;

    /**
     * @return Returns the human readable name of the dimension.
     * @throws CMException
     */
    public String getName() throws CMException;

    /**
     * Fills the query provided with terms corresponding to values filled in by user
     * @param searchEntries
     * @param query
     */
    public void buildSearchQuery(List searchEntries, BooleanQuery query);

    public OCategoryDimensionSearchWidget getSearchWidget();

}
