/*
 * Configures a major-based tree category to match content of the major named Article. After the
 * inherited initialisation, the major id is looked up by that name and stored for the search
 * query.
 */
package com.dorvavia.cm.app.search.categorization.dimension.templatetree;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Just a tree category with an extra feature to return all articles underneath
 * it.
 */
public class AllArticlesTreeCategoryPolicy extends MajorTreeCategoryPolicy {
    protected static final String CLASS = AllArticlesTreeCategoryPolicy.class
            .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    @Override
    protected void initSelf() {
        super.initSelf();
        PolicyCMServer cmServer = getCMServer();
        try {
           int major = cmServer.getMajorByName("Article");
            setMajor(major);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Unable to set major name.");

        }
    }
}
