/*
 * Chooses where a categorization field gets its category dimensions, based on the
 * "categoryDimensionsAlias" parameter. "sites" gathers providers from the sites associated with
 * the top policy, and "self" uses the top policy itself. Any other value, a missing one included,
 * ends initialization with a CMRuntimeException. initSelf collects the chosen providers into a
 * CategoryDimensionsProviderMulti, drops it again when it yields no dimensions, and only then
 * calls super.initSelf(). getCategoryDimensionPolicies reads from that provider while it is set
 * and otherwise uses the inherited lookup.
 */
package com.dorvavia.siteengine.search.categorization;

import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.ContentCategorizationPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.impl.CategoryDimensionsProvider;
import com.dorvavia.cm.app.search.categorization.impl.CategoryDimensionsProviderMulti;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.tree.PolicyFetcher;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentCategorizationPolicySiteBased extends
        ContentCategorizationPolicy {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * When not null, this is where the dimensions come from; null means
     * getCategoryDimensionPolicies falls back to the superclass lookup.
     */
    private CategoryDimensionsProvider categoryDimensionsProvider;

    @Override
    protected void initSelf() {
        PolicyCMServer cmServer = getCMServer();

        // Reset first so that any path that assigns no provider, such as a failed "self" lookup,
        // leaves the default categorization in effect.
        categoryDimensionsProvider = null;

        String categoryDimensionsAlias = PolicyUtil.getParameter(
                "categoryDimensionsAlias", this);

        CategoryDimensionsProviderMulti categoryDimensionsProviderMulti = new CategoryDimensionsProviderMulti(
                cmServer);

        if ("sites".equals(categoryDimensionsAlias)){
            addParentSitesCategorization(cmServer, categoryDimensionsProviderMulti);
        } else if ("self".equals(categoryDimensionsAlias)) { 
            try {
                Policy topPolicy = PolicyUtil.getTopPolicy(this);
                if (topPolicy instanceof CategoryDimensionListProvider) {
                    setDimensionListProvider((CategoryDimensionListProvider) topPolicy);
                    categoryDimensionsProviderMulti.add((CategoryDimensionListProvider) topPolicy);
                }
                // Assigned even when the top policy is not a provider; the multi is then empty and
                // useDefaultCategorizationIfEmptyProvider clears it.
                categoryDimensionsProvider = categoryDimensionsProviderMulti;
            } catch (CMException e) {
                LOG.log(Level.WARNING,
                    String.format(
                    "Couldn't get self categorization for %s, using default categorization",
                        getContentId()), e);
            }
        } else {
            try {
                // The throw sits inside a try because building the message calls getTopPolicy,
                // which can throw CMException. Either way the call ends in a CMRuntimeException,
                // and the steps below are not reached.
                throw new CMRuntimeException(String.format(
                        "Content categorization field \"%s\" in "
                                + "template \"%s\" incorrectly configured: "
                                + "invalid category dimension alias \"%s\"",
                        getPolicyName(),
                        PolicyUtil.getTopPolicy(this).getInputTemplate()
                                .getName(), categoryDimensionsAlias));
            } catch (CMException e) {
                throw new CMRuntimeException(e);
            }
        }
        
        useDefaultCategorizationIfEmptyProvider();

        super.initSelf();

    }

    private void addParentSitesCategorization(PolicyCMServer cmServer,
            CategoryDimensionsProviderMulti categoryDimensionsProviderMulti) {
        PolicyFetcher parentsFetcher =
                new PolicyFetcherFactory().createFetcherForAssociatedSites(cmServer);

        Set<Policy> parents = getParents(parentsFetcher);

        for (Policy parent : parents) {
            if (parent instanceof CategoryDimensionListProvider) {
                setDimensionListProvider((CategoryDimensionListProvider) parent);
                categoryDimensionsProviderMulti
                    .add((CategoryDimensionListProvider) parent);
            }

        }
        categoryDimensionsProvider = categoryDimensionsProviderMulti;
    }

    /**
     * When the provider yields an empty set, this clears both the provider and the dimension list
     * provider, so a "sites" alias with no matching sites gets default categorization. If reading
     * the dimensions throws CMException, only a warning is logged and the provider stays in place.
     */
    private void useDefaultCategorizationIfEmptyProvider() {
        try {
            if (categoryDimensionsProvider != null
                && categoryDimensionsProvider.getCategoryDimensionPolicies().isEmpty()) {
                categoryDimensionsProvider = null;
                setDimensionListProvider(null);
            }
        } catch (CMException e) {
            LOG.log(
                Level.WARNING,
                "Couldn't get dimensions from provider, falling back to default categorization",
                e);
        }
    }

    /**
     * Returns an empty set when fetching fails. The "sites" path then adds no providers, the empty
     * multi is cleared and the default categorization applies.
     */
    private Set<Policy> getParents(PolicyFetcher siteFetcher) {
        Set<Policy> sites;

        try {
             sites = siteFetcher.fetch(PolicyUtil.getTopPolicy(this));
        } catch (CMException e) {
            LOG.log(Level.WARNING,
                "Couldn't get parents for " + getContentId() + ", using empty categorization",
                e);
            sites = new HashSet<Policy>();
        }

        return sites;
    }

    @Override
    protected Set<CategoryDimension> getCategoryDimensionPolicies()
            throws CMException {
        if (categoryDimensionsProvider != null) {
            return categoryDimensionsProvider.getCategoryDimensionPolicies();
        } else {
            return super.getCategoryDimensionPolicies();
        }
    }


}
