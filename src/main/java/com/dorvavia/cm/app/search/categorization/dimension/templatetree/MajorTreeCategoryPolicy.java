/*
 * A tree category whose search query matches content of a single major. Subclasses store a major
 * id through setMajor, and getSearchQuery turns it into a required term on the major field. That
 * term holds the major's name, which is looked up from the id on every call.
 */
package com.dorvavia.cm.app.search.categorization.dimension.templatetree;

import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategoryPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Just a tree category that searches for all content of a given major.
 */
public class MajorTreeCategoryPolicy extends TreeCategoryPolicy {
    protected static final String CLASS = MajorTreeCategoryPolicy.class
            .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * -1 means no major has been set.
     */
    private int major = -1;

    @Override
    public Query getSearchQuery(ContentPolicy hierarchicalDimensionPolicy)
            throws CMException {
        BooleanQuery booleanQuery = new BooleanQuery();

        // Without a major, or when the major info lookup throws, an empty query is returned and
        // only a warning is logged.
        if (major != -1) {
            PolicyCMServer cmServer = getCMServer();
            try {
                MajorInfo majorInfo = cmServer.getMajorInfo(major);
                booleanQuery.add(
                        new TermQuery(new Term("major", majorInfo.getName())),
                        BooleanClause.Occur.MUST);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getSearchQuery",
                        "Unable to search for major.", e);

            }
        } else {
            logger.logp(Level.WARNING, CLASS, "getSearchQuery",
                    "No major specified.");
        }

        return booleanQuery;
    }

    protected int getMajor() {
        return major;
    }

    protected void setMajor(int major) {
        this.major = major;
    }

}
