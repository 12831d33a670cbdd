/*
 * Runs moderation searches against the Solr index and turns the hits into Moderatable objects.
 * search builds a Lucene boolean query string from sites, states and text, sorts by commit id and
 * asks the post-filtered search client for up to limit hits. It passes a post filter that rechecks
 * each hit against the content server: the caller must hold read and write permission and the
 * policy's moderation state must be one of those requested. The first result page is then
 * converted by loading each hit's policy, and content server errors become an internal server
 * error web exception.
 */
package com.dorvavia.moderation.webservice;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.ModerationState.State;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.moderation.ModeratablePolicy;
import com.dorvavia.moderation.webservice.exception.ModerationWebServiceException;
import com.dorvavia.moderation.webservice.jersey.Moderatable;
import com.dorvavia.search.solr.PostFilter;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.SearchResultPage;
import com.dorvavia.search.solr.schema.IndexFields;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;

public class ModeratableSearch {
	private static final Logger LOG = LogUtil.getLog();

	@Inject
	private PostFilteredSearchClient _solrSearchClient;

	@Inject
	private PolicyCMServer _cmServer;

	public Moderatable[] search(String[] sites, State[] states, String text, int limit, boolean descending) {
		try {
			SolrQuery query = new SolrQuery(createQuery(sites, states, text));
			// Commit id order is what makes ascending searches oldest first and descending
			// searches newest first.
			query.setSortField(IndexFields.COMMIT_ID.fieldName(), descending ? ORDER.desc : ORDER.asc);
			// The filter checks the moderation state on the policy loaded from the content server,
			// in addition to the indexed state field the query matches.
			SearchResult searchResult = _solrSearchClient.filteredSearch(query, limit, createModerationFilter(_cmServer, states));

			Moderatable[] result= convert(searchResult);
			return result;
		} catch (CMException e) {
			throw new ModerationWebServiceException(Response.Status.INTERNAL_SERVER_ERROR,
					"p.backEndNotAvailable", "Could not search", null, Level.WARNING, e);
		}
    }

    /**
     * With null states any moderatable policy passes, while an empty array rejects every hit;
     * non-moderatable content is always rejected.
     */
    private static PostFilter createModerationFilter(final PolicyCMServer cmServer, final State[] states) {
        PostFilter postFilter = new PostFilter() {
            @Override
            public boolean accept(ContentId contentId) {

                try {
                    String readPermission = PermissionFactory.create("READ", contentId);
                    String writePermission = PermissionFactory.create("WRITE", contentId);

                    if (cmServer.checkPermission(contentId, readPermission, false)
                            && cmServer.checkPermission(contentId, writePermission, false)) {

                        Policy policy = cmServer.getPolicy(contentId);

                        if (policy instanceof ModeratablePolicy) {
                            ModeratablePolicy moderatable = (ModeratablePolicy) policy;
                            if (states == null) {
                                return true;
                            }
                            for (State state : states) {
                                if (state == moderatable.getModerationState()) {
                                    return true;
                                }
                            }

                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (CMException e) {
                    LOG.log(Level.WARNING, "Not accepting " + contentId.getContentIdString() + " due to an exception", e);
                    return false;
                }
            }
        };

        return postFilter;
    }

    /**
     * Each non-null part is added as a required clause whose alternatives are optional, so a hit
     * must match at least one site, at least one state and the text; e.g. sites {a, b} and state
     * PUBLIC_PENDING give +(page:a page:b) +(moderationState:PUBLIC_PENDING).
     */
    private String createQuery(String[] sites, State[] states, String text) {
    	BooleanQuery query = new BooleanQuery();

        // A null sites array puts no restriction on the page field.
        if (sites != null) {
            BooleanQuery sitesQuery = new BooleanQuery();

            for (String site : sites) {
                sitesQuery.add(new TermQuery(new Term("page", site)), BooleanClause.Occur.SHOULD);
            }

            query.add(sitesQuery, BooleanClause.Occur.MUST);
        }

        if (states != null) {
            BooleanQuery statesQuery = new BooleanQuery();

            for (State state : states) {
                statesQuery.add(new TermQuery(new Term("moderationState", state.toString())), BooleanClause.Occur.SHOULD);
            }

            query.add(statesQuery, BooleanClause.Occur.MUST);
        }

        // Null or empty text adds no text clause.
        if (text != null && text.length() > 0) {
            BooleanQuery commentQuery = new BooleanQuery();

            // Matches the whole escaped text as one term.
            commentQuery.add(new TermQuery(new Term("text", ClientUtils.escapeQueryChars(text))), BooleanClause.Occur.SHOULD);
            // The wildcard is appended after escaping so it is not escaped itself, matching terms
            // that start with the lowercased text.
            commentQuery.add(new TermQuery(new Term("text", ClientUtils.escapeQueryChars(text.toLowerCase()) + "*")), BooleanClause.Occur.SHOULD);

            query.add(commentQuery, BooleanClause.Occur.MUST);
        }

        return query.toString();
    }

    /**
     * Only the first result page is read, and the two checked page exceptions are rewrapped so
     * search maps them to one error response.
     */
    private Moderatable[] convert(SearchResult searchResult) throws CMException {
        SearchResultPage page;

        try {
            page = searchResult.getPage(0);
        } catch (SolrServerException e) {
            throw new CMException(e);
        } catch (ServiceNotAvailableException e) {
            throw new CMException(e);
        }

        List<ContentId> ids = page.getHits();
        List<Moderatable> mods = new ArrayList<Moderatable>();

        for (ContentId id : ids) {
            // The cast relies on the post filter having accepted only ModeratablePolicy instances;
            // the policy is fetched again here.
            Moderatable m = new Moderatable((ModeratablePolicy) _cmServer.getPolicy(id));
            mods.add(m);
        }

        return mods.toArray(new Moderatable[0]);
    }
}
