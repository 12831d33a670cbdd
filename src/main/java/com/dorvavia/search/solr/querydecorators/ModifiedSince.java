/*
 * Builds query decorators that keep only items whose modified date lies in a window ending now.
 * Each public factory turns its count and unit into a Solr date-math offset and hands it to
 * createDecorator. The anonymous decorator made there adds one filter query each time it runs.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class ModifiedSince {

    private ModifiedSince() {
    }

    public static QueryDecorator lastDay() {
        return lastXDays(1);
    }

    public static QueryDecorator lastXDays(int days) {
        return createDecorator("-" + days + "DAY");
    }

    public static QueryDecorator lastHour() {
        return lastXHours(1);
    }

    public static QueryDecorator lastXHours(int hours) {
        return createDecorator("-" + hours + "HOUR");
    }

    public static QueryDecorator lastMonth() {
        return lastXMonths(1);
    }

    public static QueryDecorator lastXMonths(int months) {
        return createDecorator("-" + months + "MONTH");
    }

    /**
     * For lastXDays(3) the delta is "-3DAY", so the filter becomes modifiedDate:[NOW-3DAY TO NOW].
     */
    private static QueryDecorator createDecorator(final String delta) {
        return new QueryDecorator() {
            @Override
            public SolrQuery decorate(SolrQuery sourceQuery) {
                return sourceQuery.addFilterQuery(
                        IndexFields.MODIFIED_DATE + ":[NOW" + delta + " TO NOW]");
            }
        };
    }
}
