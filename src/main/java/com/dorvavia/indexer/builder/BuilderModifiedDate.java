/*
 * Writes a content item's commit time as its modified date, sorts results newest first by that
 * date, and builds a range query from a given day to the end of the current day.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.search.solr.schema.IndexFields;

import java.util.Date;

import org.apache.solr.client.solrj.SolrQuery;

public class BuilderModifiedDate {
    /**
     * Both formatters work in UTC and fix the time part, so a range covers whole days, from
     * 00:00:00 on the start day to 23:59:59 on the end day.
     */
    static final ThreadLocalDateFormat FROM_DATE_FORMATTER = TimeUtil.getDateFormatUTC("yyyy-MM-dd'T00:00:00Z'");
    static final ThreadLocalDateFormat TO_DATE_FORMATTER = TimeUtil.getDateFormatUTC("yyyy-MM-dd'T23:59:59Z'");

    public void index(IndexDocument document, Policy policy) {
        document.addField(IndexFields.MODIFIED_DATE.fieldName(), new Date(policy.getContent().getVersionInfo()
                .getCommitted()));
    }

    public void sortBy(SolrQuery query) {
        query.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);
    }

    public String createQuery(Date fromDate) {
        // No start date means no date restriction, so an empty clause is returned.
        if (fromDate == null) {
            return "";
        }

        String fromDateString = FROM_DATE_FORMATTER.format(fromDate);

        StringBuilder sb = new StringBuilder();

        sb.append(IndexFields.MODIFIED_DATE).append(":");
        // The upper bound is taken from the clock on each call, so the range always ends with the
        // current UTC day.
        String toDateString = TO_DATE_FORMATTER.format(new Date());
        sb.append("[").append(fromDateString).append(" TO ").append(toDateString).append("]");

        return sb.toString();
    }
}
