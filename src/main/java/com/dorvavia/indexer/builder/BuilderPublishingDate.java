/*
 * Indexes a publishing date, sorts results newest first by it, and builds a whole-day UTC range
 * query from a given day to today, the same way BuilderModifiedDate does.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.PublishingDateTime;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.search.solr.schema.IndexFields;

import java.util.Date;

import org.apache.solr.client.solrj.SolrQuery;

public class BuilderPublishingDate {
    /**
     * The fixed time parts in these patterns make the range start at midnight and end one second
     * before the next midnight, in UTC.
     */
    static final ThreadLocalDateFormat FROM_DATE_FORMATTER = TimeUtil.getDateFormatUTC("yyyy-MM-dd'T00:00:00Z'");
    static final ThreadLocalDateFormat TO_DATE_FORMATTER = TimeUtil.getDateFormatUTC("yyyy-MM-dd'T23:59:59Z'");

    public void index(IndexDocument document, Policy policy) {
        // A policy that implements PublishingDateTime supplies its own publishing time. Any other
        // policy falls back to the content creation time, so every document gets a value.
        if (policy instanceof PublishingDateTime) {
            document.addField(IndexFields.PUBLISHING_DATE.fieldName(), new Date(((PublishingDateTime) policy).getPublishingDateTime()));
        } else {
            document.addField(IndexFields.PUBLISHING_DATE.fieldName(), new Date(policy.getContent().getContentCreationTime()));
        }
    }

    public void sortBy(SolrQuery query) {
        query.setSortField(IndexFields.PUBLISHING_DATE.fieldName(), SolrQuery.ORDER.desc);
    }

    public String createQuery(Date fromDate) {
        // A null start date returns "", which means no restriction on the publishing date.
        if (fromDate == null) {
            return "";
        }

        String fromDateString = FROM_DATE_FORMATTER.format(fromDate);

        StringBuilder sb = new StringBuilder();

        sb.append(IndexFields.PUBLISHING_DATE).append(":");
        // This is worked out again on each call, so the same start date gives a wider range on
        // later days.
        String toDateString = TO_DATE_FORMATTER.format(new Date());
        sb.append("[").append(fromDateString).append(" TO ").append(toDateString).append("]");

        return sb.toString();
    }
}
