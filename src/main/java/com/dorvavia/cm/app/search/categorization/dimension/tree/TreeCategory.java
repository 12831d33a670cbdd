/*
 * Extends the base category contract with two Lucene operations: writing a category's value into
 * an index document for a given category tree, and building the query that matches documents
 * written that way.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public interface TreeCategory extends TreeCategoryBase
{
    public void populateDocument(IndexContext context, Document document, Candidate candidate,
            ContentPolicy categoryTreePolicy) throws CMException;

    public Query getSearchQuery(ContentPolicy policy) throws CMException;
}
