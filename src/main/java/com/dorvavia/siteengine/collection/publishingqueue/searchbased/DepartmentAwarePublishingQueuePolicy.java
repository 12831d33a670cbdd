/*
 * Content policy for a queue whose list is built from a search result, with a helper that builds a
 * Lucene query limiting hits to one department. The department is the policy's security parent id.
 * getContentList turns the result's ids into an unmodifiable list. getQuery is protected, so
 * subclasses can override it.
 */
package com.dorvavia.siteengine.collection.publishingqueue.searchbased;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.model.ModelTypeDescription;

import java.util.ArrayList;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * A generic publishing queue whose contents are meant to come from a
 * search engine query.
 * 
 * The query built here just ensures that the contents are from the
 * same department as the queue itself. 
 */
public class DepartmentAwarePublishingQueuePolicy 
    extends ContentPolicy
    implements Department, ModelTypeDescription {
   
    public ContentList getContentList() throws CMException {
        SearchResult searchResult = search();
        
        ArrayList contentReferences;
        
        try {
            // Same cast-or-copy step as ContentListSearchUtil: an ArrayList is used as is, and
            // anything else is copied before it is wrapped.
            contentReferences = (ArrayList) searchResult.getContentIds();
        } catch (ClassCastException e) {
            contentReferences = new ArrayList(searchResult.getContentIds());
        }
        
        return ContentListUtil.unmodifiableContentList(new ContentListSimple(contentReferences));
    }

    private SearchResult search() {
        @SuppressWarnings("unused")
        ContentId department = getDepartment();
        
        return null; 
    }
   
    private ContentId getDepartment() {
        return getSecurityParentId();
    }
  
    /**
     * Builds a boolean query with one required clause matching the securityparent field against
     * the department's id string; a null department throws NullPointerException.
     */
    protected Query getQuery(ContentId department) {
        BooleanQuery booleanQuery = new BooleanQuery();
        
        TermQuery securityParentQuery = new TermQuery(
            new Term("securityparent", department.getContentId().getContentIdString()));
        booleanQuery.add(securityParentQuery, BooleanClause.Occur.MUST);
        
        return booleanQuery;
    }
}
