/*
 * Contract for turning a site content id into a Lucene query, using the analyzer the caller
 * supplies.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.ContentId;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;

public interface SiteQueryBuilder {
    public Query getSiteLuceneQuery(ContentId siteId, Analyzer analyzer)
            throws ParseException;
}
