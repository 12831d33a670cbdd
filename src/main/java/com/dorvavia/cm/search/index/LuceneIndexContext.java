/*
 * Extends IndexContext with direct Lucene access: a candidate's value for a named field, and an
 * IndexSearcher whose creation may throw IOException.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;

@PublicApi
public interface LuceneIndexContext extends IndexContext
{
    public String getFieldValue(Candidate candidate, String fieldname);
    
    public IndexSearcher getIndexSearcher() throws IOException;
}
