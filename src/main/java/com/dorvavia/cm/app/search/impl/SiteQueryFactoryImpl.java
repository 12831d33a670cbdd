/*
 * Returns a new SiteQueryBuilderImpl on each call; no state is shared.
 */
package com.dorvavia.cm.app.search.impl;

public class SiteQueryFactoryImpl implements SiteQueryFactory {

    public SiteQueryBuilder getQueryBuilder() {
        return new SiteQueryBuilderImpl();
    }

}
