package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;

/**
 * Standard result item factory, uses viewers for making list items.
 * 
 */
public class ItemFactoryStandardSearch extends ItemFactoryContextAware {
    /**
     * Passes no default viewer class, so items come from the context viewer or the default list
     * item.
     */
    public ItemFactoryStandardSearch(OrchidContext oc, PolicyCMServer cmServer,
            ContentSession contentSession, String contextName) {
        super(oc, cmServer, contentSession, contextName);
    }
}
