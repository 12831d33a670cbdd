/*
 * Wraps a Solr QueryResponse and converts its result documents into ContentIds on demand, reading
 * each document's "contentId" field.
 */
package com.dorvavia.search.metadata;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class SolrSearchResultImpl
{
    private final QueryResponse queryResponse;

    public SolrSearchResultImpl(QueryResponse response)
    {
        this.queryResponse = response;
    }

    public List<ContentId> getContentIds()
    {
        // A new list is built on every call, including from toString. Documents without a
        // "contentId" value are skipped, so the list can be shorter than the number of results.
        List<ContentId> contentIds = new ArrayList<ContentId>();

        for (SolrDocument solrDocument : queryResponse.getResults()) {
            String contentIdStr =
                (String)solrDocument.getFieldValue("contentId");

            if (contentIdStr != null) {
                ContentId contentId =
                    ContentIdFactory.createContentId(contentIdStr);

                contentIds.add(contentId);
            }
        }

        return contentIds;
    }

    public QueryResponse getQueryResponse()
    {
        return queryResponse;
    }

    @Override
    public String toString()
    {
        return "[contentIds: " + getContentIds() +
            ", queryResponse: " + queryResponse.toString() + "]";
    }
}
