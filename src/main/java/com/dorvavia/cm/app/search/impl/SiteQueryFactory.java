/*
 * Supplies a SiteQueryBuilder to callers that build site queries.
 */
package com.dorvavia.cm.app.search.impl;

public interface SiteQueryFactory {

    public SiteQueryBuilder getQueryBuilder();

}
