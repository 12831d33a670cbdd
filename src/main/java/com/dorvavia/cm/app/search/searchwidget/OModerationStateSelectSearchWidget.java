/*
 * Filters search results by moderation state, chosen from a select that offers All, Pending,
 * Rejected and Accepted. Each option value holds one or more comma-separated state names, and
 * getValidStates turns the current value into a list of State constants. That list is applied
 * twice. First, buildSearchQuery adds a required clause on the "moderationstate" index field.
 * Second, filterSearchResults loads each hit's content from the CM server and keeps only hits
 * whose current state is in the list. initSelf must run first, because it sets _cmServer and
 * _select.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.client.filter.state.ModerationState.State;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.search.SearchHit;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class OModerationStateSelectSearchWidget extends OWidgetBase implements OSearchWidget, SearchPostFilter {
	private static final Logger LOG = LogUtil.getLog();

	private OSelect _select;
	private PolicyCMServer _cmServer;
	/**
	 * One ModerationState instance is reused to read the state of every hit.
	 */
	private final ModerationState _moderationState = new ModerationState();
	
	public void initSelf(OrchidContext oc) throws OrchidException {
		_cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
		ResourceBundle bundle = oc.getMessageBundle();
		_select = new OSelect();
		
		// The empty value means no restriction: getValidStates returns an empty list, so neither
		// the query clause nor the post filter applies.
		_select.addOption(
			LocaleUtil.format("cm.widget.ModerationSearchSelect.All", bundle),
			"");
		
		// This value joins two states with a comma. getValidStates splits on that comma and keeps
		// each part that State.valueOf accepts.
		_select.addOption(
			LocaleUtil.format("cm.widget.ModerationSearchSelect.Pending", bundle),
			State.PUBLIC_PENDING + "," + State.NON_PUBLIC_PENDING);
		
		_select.addOption(
			LocaleUtil.format("cm.widget.ModerationSearchSelect.Rejected", bundle),
			State.REJECTED.name());
		
		_select.addOption(
			LocaleUtil.format("cm.widget.ModerationSearchSelect.Accepted", bundle),
			State.ACCEPTED.name());
		
		_select.setSelectedValue("");
		addAndInitChild(oc, _select);
	}

	public void localRender(OrchidContext oc) throws IOException, OrchidException {
		Device dev = oc.getDevice();
		
		dev.print("<h2 class='inline' style='padding-top: 4px'>");
		dev.printLocalized("cm.widget.ModerationState.label");
		dev.print("</h2><div style='padding-bottom: 4px'>");

		_select.render(oc);

		dev.print("</div>");
	}

	public void buildSearchQuery(
		OrchidContext oc,
		BooleanQuery topQuery,
		LuceneContentSequenceModel sequenceModel,
		SearchContext searchContext) {
			
			ArrayList<State> searchStates = getValidStates();
			
			if (searchStates.size() > 0) {
				// The states are OR-ed (SHOULD) inside one nested query, and that query as a whole
				// is MUST. For Pending, a document matches if its moderationstate term equals the
				// name of either pending state.
				BooleanQuery validStates = new BooleanQuery();
				for (State state : searchStates) {
					validStates.add(new TermQuery(new Term("moderationstate", state.getName())), Occur.SHOULD);
				}
				topQuery.add(validStates, Occur.MUST);
			}
		}

	private ArrayList<State> getValidStates() {
		String selectState = _select.getSelectedValue();
		ArrayList<State> validStates = new ArrayList<State>();
		if (!StringUtil.isEmpty(selectState)) {
			String[] states = selectState.split(",");
			for (int i = 0; i < states.length; i++) {
				// Parts that State.valueOf rejects are dropped silently, so an unknown value acts
				// like no selection.
				if (isValidState(states[i])){
					validStates.add(State.valueOf(states[i]));
				}
			}
		}
		return validStates;
	}

	private boolean isValidState(String state) {
		try {
			State.valueOf(state);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	@Override
	public SearchResult filterSearchResults(SearchResult searchResults) {
		// A set allows quick membership checks per hit and merges any duplicate states.
		Set<State> validStates = new HashSet<State>(getValidStates());
		
		// With no selection, the original result object is returned as is, and no content is
		// loaded.
		if (validStates.size() == 0) {
			return searchResults;
		}
		
		SearchHit[] searchHits = searchResults.getSearchHits();
		ArrayList<SearchHit> remainingResults = new ArrayList<SearchHit>();
		
		for (SearchHit hit : searchHits) {
			ContentId id = RemoteLuceneSearchUtil.getContentId(hit.getDocument());
			
			try {
				// Each hit needs one content read from the CM server, so filtering cost grows with
				// the page size.
				ContentRead content = _cmServer.getContent(id);
				
				if (validStates.contains(_moderationState.getState(content))) {
					remainingResults.add(hit);
				}
				
			} catch (CMException e) {
				// A hit whose content cannot be read is logged and left out of the filtered
				// result.
				LOG.log(Level.WARNING, "Could not access content for filtering, filtering hit: " + hit, e);
			}
		}
		
		// The count argument is the number of hits kept. Start and end hit numbers, timing,
		// filter, sort and query are copied from the original result unchanged.
		SearchResult remainingSearchResults = new SearchResult(
			remainingResults.toArray(new SearchHit[0]),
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
