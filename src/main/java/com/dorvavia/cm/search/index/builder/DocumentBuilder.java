package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.document.Document;

/**
 * Several builders fill the same Document in turn, so each one adds fields rather than replacing
 * them. In StandardPolicyDocumentBuilder, a true return from a policy also stops descent into that
 * policy's children.
 */
@PublicApi
public interface DocumentBuilder {
    /**
     * Fills a {@link Document} with data, returns a boolean to indicate
     * whether a set of other document builders should process the
     * input document or not. True means that the document shall NOT be processed,
     * False means that the document shall be processed.
     * @param indexContext the index context
     * @param document the document to fill
     * @param candidate the candidate being indexed
     * @return boolean
     */
    public boolean populateDocument(IndexContext indexContext, Document document,
            Candidate candidate);
}
