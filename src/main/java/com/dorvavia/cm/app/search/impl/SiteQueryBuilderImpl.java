/*
 * Builds a site restriction query by parsing the site's content id string with Lucene's
 * QueryParser, using "page" as the default field. The string goes through query syntax, so parse
 * errors come out as ParseException.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.ContentId;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

public class SiteQueryBuilderImpl implements SiteQueryBuilder {

    public Query getSiteLuceneQuery(ContentId siteId, Analyzer analyzer) throws ParseException {
        QueryParser queryParser = new QueryParser("page", analyzer);
        return queryParser.parse(siteId.getContentIdString());
    }

}
