package com.dorvavia.siteengine.tree;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;

/**
 * Given a Policy it will return the set of Pages that (in a broad sense)
 * 'surround' the given Policy.
 *
 */
@PublicApi
public interface PolicyFetcher
{
    /**
     * Fetch the policies associated with the content.
     *
     * @param content Policy to base the fetch upon.
     */
    public Set<Policy> fetch(Policy content) throws CMException;
}
