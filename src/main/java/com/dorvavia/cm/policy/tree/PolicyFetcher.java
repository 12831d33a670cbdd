package com.dorvavia.cm.policy.tree;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for fetching a Set of Policy-objects for a given Policy.
 * For example the Set of child policies for a parent Policy.
 */
@PublicApi
public interface PolicyFetcher extends com.dorvavia.siteengine.tree.PolicyFetcher
{
}
