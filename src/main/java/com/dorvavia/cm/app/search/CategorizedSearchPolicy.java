/*
 * Content policy that collects CategoryDimension objects and builds a default search model from
 * the standard input-template categorization. getDefaultSearchModel resolves that categorization
 * by external id through the CM server and wraps it in a single entry that has no model of its
 * own.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.templatetree.InputTemplateTreeCategoryPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for <code>CategoryDimension<code> policies.
 *
 * Example contentset:
 *
 * <pre>
 * CategorizedSearchPolicy => standard.CategorizedSearchPolicy =>
 * categoryDimensions => standard.ListContentList =>
 * 0 => example.CustomCategoryDimension
 * 1 => example.CustomCategoryDimension
 * </pre>
 *
 * The example.CustomCategoryDimension policies must implement the interface
 * com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension
 *
 * @see com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension
 */
@PublicApi
public class CategorizedSearchPolicy extends ContentPolicy {
    /**
     * Raw list of dimensions added by addCategoryDimension in call order; duplicates are kept.
     */
    private List categoryDimensions = new ArrayList();
    private static String CLASS = CategorizedSearchPolicy.class.getName();
    /**
     * Logger named after this class; CLASS is also passed as the source class when logging.
     */
    private static Logger logger = Logger.getLogger(CategorizedSearchPolicy.CLASS);

    public void addCategoryDimension(CategoryDimension categoryDimension) {
        categoryDimensions.add(categoryDimension);
    }

    /**
     * Builds a fresh model on each call. If fetching the standard categorization throws
     * CMException, the failure is logged as a warning and an empty model is returned instead of
     * the exception propagating. The fetched policy must implement CategoryDimension, or the cast
     * fails.
     */
    public CategorizedSearchModel getDefaultSearchModel() {
        CategorizedSearchModel searchModel = new CategorizedSearchModel();

        try {
            ContentId resourceCategoryContentId = new ExternalContentId(InputTemplateTreeCategoryPolicy.STANDARD_CATEGORIZATION);
            CategoryDimension categoryDimensionPolicy = (CategoryDimension) getCMServer().getPolicy(resourceCategoryContentId);
            // The entry is built from the dimension alone, so its search model is null and
            // CategorizedSearchModel.hasSearchValues skips it.
            searchModel.addSearchEntry(categoryDimensionPolicy);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "getDefaultSearchModel", "Unable to initialize input template categories.", e);
        }

        return searchModel;
    }
}
