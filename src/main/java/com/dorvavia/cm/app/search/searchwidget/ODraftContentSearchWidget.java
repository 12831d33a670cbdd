/*
 * Restricts searches to content in draft workflow states, then drops hits whose content offers
 * none of the configured approve actions. initSelf takes the CM server and reads the
 * comma-separated draftStates and approveActions parameters from an enclosing policy widget,
 * defaulting to draft and approve. buildSearchQuery adds an OR group of workflowstate terms as a
 * MUST clause, and filterSearchResults later loads each hit's content to match its workflow action
 * names against the approve list.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.search.SearchHit;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class ODraftContentSearchWidget
    extends OWidgetBase
    implements OSearchWidget, SearchPostFilter
{
    /**
     * Set in initSelf and used by filterSearchResults to load each hit's content.
     */
    private PolicyCMServer cmServer;
    private String[] draftList;
    private String[] approvedList;

    /**
     * {@inheritDoc}
     */
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        cmServer = DorvaviaApplication.getApplication(oc).getCMServer();

        getParentConfig();
    }

    /*
     * Read and store lists of type string.
     */
    private void getParentConfig()
    {
        // When a grandparent exists the policy is taken from it; the direct parent is used only
        // when it has no parent of its own.
        OWidget parent = getParent();
        
        if (parent != null && parent.getParent() != null) {
            parent = parent.getParent();   
        }
        
        if (parent != null &&
            parent instanceof PolicyWidget) {
            Policy parentPolicy = ((PolicyWidget)parent).getPolicy();

            String draftStr = PolicyUtil.getParameter("draftStates", parentPolicy);
            if (draftStr != null) {
                // Splits on a comma plus any whitespace after it, e.g. "draft, review" gives draft
                // and review; spaces before a comma or at the very start are kept.
                draftList = draftStr.split(",\\s*");
            }
            
            String approvedStr = PolicyUtil.getParameter("approveActions", parentPolicy);
            if (approvedStr != null) {
                approvedList = approvedStr.split(",\\s*");
            }
        }
        
        // An absent parameter, a parent that isn't a PolicyWidget or a split that yields nothing
        // leaves the defaults, so neither list is null or empty after this point.
        if (draftList == null || draftList.length == 0) {
            draftList = new String[] {"draft"};
        }

        if (approvedList == null || approvedList.length == 0) {
            approvedList = new String[] {"approve"};
        }
    }

    /**
     * {@inheritDoc}
     */
    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
        LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        BooleanQuery draftQuery = new BooleanQuery();
        
        // States are lower-cased before matching, e.g. Draft becomes draft; each one is SHOULD and
        // the group is MUST, so a hit needs at least one listed state.
        for (String draft : draftList) {
            draftQuery.add(new TermQuery(new Term("workflowstate", draft.toLowerCase())),
                    BooleanClause.Occur.SHOULD);
        }
        
        topQuery.add(draftQuery, BooleanClause.Occur.MUST);
    }

    /**
     * {@inheritDoc}
     */
    public SearchResult filterSearchResults(SearchResult searchResults)
    {
        SearchHit[] searchHits = searchResults.getSearchHits();
        ArrayList<SearchHit> remainingResults = new ArrayList<SearchHit>();

        for (int i=0; i<searchHits.length; i++) {
            SearchHit hit = searchHits[i];

            // A hit is kept only if its content loads, implements WorkflowAware and offers an
            // action whose name equals an approve entry ignoring case; any exception while loading
            // leaves valid false and drops the hit.
            ContentId cid = RemoteLuceneSearchUtil.getContentId(hit.getDocument());
            boolean valid = false;

            try  {
                ContentRead content = cmServer.getContent(cid);

                if (content instanceof WorkflowAware) {
                    WorkflowAware wfContent = (WorkflowAware)content;
                    WorkflowAction[] wfActions = wfContent.getWorkflowActions();

                    for(int j=0; j<wfActions.length; j++) {
                        for(int k=0; k<approvedList.length; k++) {
                            if(wfActions[j].getName().equalsIgnoreCase(approvedList[k])) {
                                valid = true;
                            }
                        }
                    }

                }
            }
            catch (Exception e) {
                // Unable to load content ...
            }

            if (valid) {
                remainingResults.add(hit);
            }
        }

        // The result is rebuilt with the kept hits and their count as the total, while search
        // time, start and end hit numbers, filter, sort and query are copied from the input.
        SearchResult remainingSearchResults = new SearchResult(remainingResults.toArray(new SearchHit[0]), 
                searchResults.getSearchTime(), 
                remainingResults.size(), 
                searchResults.getStartHitNumber(), 
                searchResults.getEndHitNumber(), 
                searchResults.getFilter(), 
                searchResults.getSort(), 
                searchResults.getQuery());

        return remainingSearchResults;
    }
}
