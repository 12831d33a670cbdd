/*
 * Policy for a free-text tag dimension. It supplies the input template used to edit the dimension,
 * a search widget, a builder for a tag-type dimension with this policy's external id and name, and
 * the text mining plan read from an optional categorizationPlan child. It has no search entry or
 * default input template, adds nothing to search queries and reports itself as not enumerable.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.app.search.CategorizedSearchEntry;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.textmining.AtexTextMiningAware;
import com.dorvavia.util.StringUtil;

import java.util.List;

import org.apache.lucene.search.BooleanQuery;

public class TagCategoryPolicy extends AbstractCategoryDimensionPolicy implements
        AtexTextMiningAware, DimensionPolicy {
    /**
     * Loads the content stored under the external id "p.TagCategoryDimensionInput"; the cast fails
     * if that content is not an InputTemplate.
     */
    @Override
    public InputTemplate getCategoryDimensionInputPolicyInputTemplate()
            throws CMException {
        ContentId inputTemplateId = new ExternalContentId(
                "p.TagCategoryDimensionInput");
        return (InputTemplate) getCMServer().getContent(inputTemplateId);
    }

    public CategorizedSearchEntry getSearchEntry() {
        return null;
    }

    @Override
    public InputTemplate getDefaultInputPolicyInputTemplate()
            throws CMException {
        return null;
    }

    /**
     * Adds nothing to parentQuery, whatever categories are selected.
     */
    @Override
    public void buildSearchQuery(List selectedCategories, BooleanQuery parentQuery)
    {

    }

    /**
     * Each call returns a new OTagCategorySearchWidget bound to this dimension.
     */
    @Override
    public OCategoryDimensionSearchWidget getSearchWidget() {
        OCategoryDimensionSearchWidget searchWidget = new OTagCategorySearchWidget();
        searchWidget.setCategoryDimension(this);
        return searchWidget;
    }

    /**
     * Returns a tag-type builder carrying this policy's external id and name, with no categories
     * or attributes yet.
     */
    @Override
    public DimensionBuilder getDimensionBuilder() throws CMException {

        return Categorization
                .tagDimension()
                .id(getExternalId().getExternalId())
                .withName(getName());

    }

    @Override
    public boolean isEnumerable() {
        return false;
    }

    /**
     * Returns the value of the categorizationPlan child, or "" when that child is missing or its
     * value is null. A CMException is wrapped in the unchecked CMRuntimeException because this
     * method declares no checked exceptions.
     */
    @Override
    public String getTextMiningPlan() {
        try {
            SingleValuePolicy categorizationPlanPolicy = (SingleValuePolicy) getChildPolicy("categorizationPlan");
            if (null == categorizationPlanPolicy) {
                // There is no categorizationPlan policy
                return "";
            }

            return StringUtil.notNull(categorizationPlanPolicy.getValue(), "");
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }
}
