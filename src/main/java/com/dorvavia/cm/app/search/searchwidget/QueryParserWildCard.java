/*
 * A Lucene query parser that turns every plain field term into a prefix query, so a term like
 * "dep" also matches "department".
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

@PublicApi
public class QueryParserWildCard extends QueryParser {

    public QueryParserWildCard(String defaultField, Analyzer analyzer) {

        super(defaultField, analyzer);
    }

    @Override
    protected Query getFieldQuery(String field, String queryText) throws ParseException {
        // Every term the parser would turn into a field query becomes a prefix query on the same
        // field.
        return getPrefixQuery(field, queryText);
    }
}
