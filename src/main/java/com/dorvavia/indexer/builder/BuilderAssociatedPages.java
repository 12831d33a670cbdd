/*
 * Adds the page hierarchy of a content item to an index document and builds the query that matches
 * it. Both sides write the page's content id string under the same "page" field, so createQuery
 * for a page finds every document indexed under that page.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.siteengine.tree.PolicyFetcher;

import java.util.Collection;

public class BuilderAssociatedPages {
    static final String PAGE_FIELD_NAME = "page";

    private final PolicyFetcher impl;

    public BuilderAssociatedPages(PolicyFetcher impl) {
        this.impl = impl;
    }

    public String createQuery(Policy page) {
        return PAGE_FIELD_NAME + ":" + page.getContentId().getContentId().getContentIdString();
    }

    /**
     * Each page the fetcher returns becomes one more value of the "page" field. A checked
     * CMException from the fetch is rethrown unchecked as CMRuntimeException.
     */
    public void index(IndexDocument document, Policy policy) throws CMRuntimeException {
        Collection<Policy> pageHierarchy = null;

        try {
            pageHierarchy = impl.fetch(policy);

            for (Policy page : pageHierarchy) {
                document.addField(PAGE_FIELD_NAME, page.getContentId().getContentId().getContentIdString());
            }
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }
}
