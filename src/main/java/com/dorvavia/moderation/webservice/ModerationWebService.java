/*
 * JAX-RS resource that lists a user's working sites, searches moderatable content and changes
 * moderation state in batches. Searches without a site default to the current user's working sites
 * and delegate to ModeratableSearch with a limit of 100. The batch update runs in two passes: the
 * first parses each id, checks write permission and parses the requested state, failing the
 * request before anything changes; the second creates a new version of each content, verifies its
 * current state, sets the new state and commits all versions in one call, aborting the created
 * versions on failure. Errors become ModerationWebServiceException carrying an HTTP status and a
 * message key.
 */
package com.dorvavia.moderation.webservice;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.ModerationState.State;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.collections.Pair;
import com.dorvavia.moderation.ModeratablePolicy;
import com.dorvavia.moderation.webservice.exception.ModerationWebServiceException;
import com.dorvavia.moderation.webservice.jersey.ModeratableList;
import com.dorvavia.moderation.webservice.jersey.Site;
import com.dorvavia.moderation.webservice.jersey.SiteList;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("/")
public class ModerationWebService {
    private static final State[] ALL_STATES = State.values();
    /**
     * Default expected states for a batch update and the states listed by pending/oldest.
     */
    private static final State[] PENDING_STATES = new State[] { State.NON_PUBLIC_PENDING, State.PUBLIC_PENDING};

	@Inject
	private PolicyCMServer _cmServer;

	@Inject
	private ModeratableSearch _search;

	/**
	 * The userId segment is any run of non-slash characters, including the literal current.
	 */
	@Path("users/{userId: [^/]+ }/sites")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public SiteList userSites(@PathParam("userId") String userId) {
		try {
			List<Site> result = new ArrayList<Site>();

			UserDataPolicy userData = getUserDataPolicy(userId);

			// Each site is reported with its content name and its content id string.
			for (ContentId contentid : userData.getWorkingSites()) {
				Policy policy = _cmServer.getPolicy(contentid);

				result.add(
						new Site(
								policy.getContent().getName(),
								contentid.getContentId().getContentIdString()));
			}

			return new SiteList(result.toArray(new Site[0]));
		} catch (CMException e) {
			throw new ModerationWebServiceException(Response.Status.INTERNAL_SERVER_ERROR,
					"p.backEndNotAvailable", "Failed to read working sites", null, Level.INFO, e);
		}
	}

    /**
     * @param userId A String containing a xy44-1123123 like p-id or the
     * String "current" which will get the logged in user's id.
     */
	private UserDataPolicy getUserDataPolicy(String userId) throws CMException {
        // The principal id is used directly as the external id of the user's data content.
        String principalId = null;

        if ("current".equals(userId)) {
            principalId = _cmServer.getCurrentCaller().getUserId().getPrincipalIdString();
        } else {
            principalId = new UserId(userId).getPrincipalIdString();
        }

        return (UserDataPolicy) _cmServer.getPolicy(new ExternalContentId(principalId));
    }

    /**
     * Null input means the current user's working sites; if that user has none, null is returned
     * and the search has no site restriction.
     */
    private String[] siteForSearch(String inputSite) {
        String[] sites = null;

        if (inputSite == null) {
            SiteList userSites = userSites("current");

            if (userSites.getData().length > 0) {
                sites = new String[userSites.getData().length];

                for (int index = 0; index < sites.length; ++index) {
                    sites[index] = userSites.getData()[index].getId();
                }
            }
        } else {
            sites = new String[] { inputSite };
        }

        return sites;
    }

    @Path("pending/oldest")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public ModeratableList pendingOldest(@QueryParam("site") String site)
	{
        int limit = 100;

        // Ascending commit order returns the oldest pending items first.
        return new ModeratableList(_search.search(siteForSearch(site),
                PENDING_STATES, null, limit, false));
    }

	@Path("search")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public ModeratableList search(@QueryParam("site") String site,
								  @QueryParam("state") String moderationState,
								  @QueryParam("text") String text)
	{
        String[] sites = siteForSearch(site);
        State[] state = null;

        if (moderationState != null) {
            // An unknown state name yields a bad request; no id is involved, so null is passed.
            state = new State[] { parseState(null, moderationState) };
        } else {
            // Without a state, every state is queried and the post filter still admits only
            // moderatable content.
            state = ALL_STATES;
        }

        int limit = 100;

        // Descending order returns the newest items first.
        return new ModeratableList(_search.search(sites, state, text, limit, true));
    }

	/**
	 * Performs a batch update of moderationState parameters.
	 * This is done by putting parameters on the form id=state like this:
	 *
	 * 10.MQ==.c2 = PUBLIC_ACCEPTED
	 * 12.MQ==.c2 = PUBLIC_REJECTED
	 * 133.MQ==.c2 = PUBLIC_PENDING
	 *
	 * @param params A form post with multiple parameters (see above) with
	 * ids and their state
	 */
	@Path("moderatable/batch/state")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void batchSetState(@QueryParam("expectState") String expectState, MultivaluedMap<String, String> params) {
		List<Pair<Policy, State>> moderate = new ArrayList<Pair<Policy, State>>();

        // Unless expectState is given, only pending content may be moved to a new state.
        State[] expectStates = PENDING_STATES;

        if (expectState != null) {
            expectStates = new State[]{ parseState(null, expectState) };
        }

		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			String idString = entry.getKey();
			// Only the first value per id is used when a form field repeats.
			String stateString = entry.getValue().get(0);

			try {
				// A malformed id raises IllegalArgumentException and becomes a bad request, while
				// a CMException here becomes not found.
				ContentId contentId = ContentIdFactory.createContentId(idString);
				String permission = PermissionFactory.create("WRITE", contentId);
				Policy policy = _cmServer.getPolicy(contentId);

				if (!_cmServer.checkPermission(contentId, permission, false)) {
					String user = _cmServer.getCurrentCaller().getUserId().getPrincipalIdString();
					throw new ModerationWebServiceException(Response.Status.FORBIDDEN,
							"p.moderationNotAllowed", "User '" + user + "' is not allowed to moderate id " + idString + ".", idString);
				}

				State state = parseState(idString, stateString);

				moderate.add(new Pair<Policy, State>(policy, state));
			} catch (CMException e) {
				throw new ModerationWebServiceException(Response.Status.NOT_FOUND, "p.contentNotFound",
						"Could not find content with id " + idString + ".", idString);
			} catch (IllegalArgumentException e) {
                throw new ModerationWebServiceException(Response.Status.BAD_REQUEST,
                        "p.couldNotParseId", "Could not parse '" + idString + "' as content id.", idString);
            }
		}

		// Collects every version created so far so any failure path can abort all of them
		// together.
		List<Policy> policies = new ArrayList<Policy>();
		Policy policyToUdate = null;

		try {
			for (int i = 0; i < moderate.size(); ++i) {
				policyToUdate = moderate.get(i).car();
				// The new version is made from the latest committed version, so the state check
				// below sees the most recently committed state.
				Policy policy = _cmServer.createContentVersion(policyToUdate.getContentId().getLatestCommittedVersionId());
				policies.add(policy);

				State requestedState = moderate.get(i).cdr();
				ModeratablePolicy moderatable = (ModeratablePolicy) policy;

				boolean validState = false;

				for (State expect : expectStates) {
				    if (expect == moderatable.getModerationState()) {
				        validState = true;
				        break;
				    }
				}

				// A state outside the expected set is still accepted if it already equals the
				// requested one; e.g. expected pending, actual PUBLIC_ACCEPTED and requested
				// PUBLIC_ACCEPTED proceeds, but requested PUBLIC_REJECTED gives a conflict.
				if (!validState) {
					State actualState = moderatable.getModerationState();

					// Check again just to be sure someone else did not actually update it
					// to the state the user really wanted now after we detected that it had
					// a not valid state.
					if (requestedState != actualState) {
						// Aborts every version created so far, including this one, before the
						// conflict is reported.
						abortCommentVersions(policies);

						throw new ModerationWebServiceException(Response.Status.CONFLICT,
								"p.contentUpdateConflict", "Content state already changed on server to " +
										actualState + ".", moderatable.getId());
					}
				}

				moderatable.setModerationState(requestedState);
			}

			// Cleared so a commit failure reports no single failed id.
			policyToUdate = null;
			// All changed versions are committed in one call.
			_cmServer.commitContents(policies.toArray(new Policy[policies.size()]));
		} catch (ModerationWebServiceException e) {
			throw e;
		} catch (RuntimeException e) {
			// Covers unchecked failures such as the cast to ModeratablePolicy; versions are
			// aborted and the exception is passed on unchanged.
			abortCommentVersions(policies);
			throw e;
		} catch (CMException e) {
			abortCommentVersions(policies);

			// Names the content being processed when the error occurred, or null when the commit
			// itself failed.
			String failedId = policyToUdate != null ?
				policyToUdate.getContentId().getContentId().getContentIdString() : null;

			throw new ModerationWebServiceException(Response.Status.INTERNAL_SERVER_ERROR,
					"p.couldNotUpdateContent", "Could not write new state to content. Is the content locked?",
					failedId, Level.WARNING, e);
		}
	}

	/**
	 * Enum.valueOf needs the exact, case-sensitive constant name; idString only appears in the
	 * error message.
	 */
	private State parseState(String idString, String stateString) {
		State state = null;

		try {
			state = Enum.valueOf(State.class, stateString);
		} catch (IllegalArgumentException e) {
			throw new ModerationWebServiceException(Response.Status.BAD_REQUEST,
					"p.couldNotParseState", "Could not parse moderation state '" +
							stateString + "' when trying to set state on '" + idString + "'.", idString);
		}

		return state;
	}

	/**
	 * A failed abort replaces the original error with an internal server error.
	 */
	private void abortCommentVersions(List<Policy> policyVersions) throws ModerationWebServiceException {
		try {
			_cmServer.abortContents(policyVersions.toArray(new Policy[policyVersions.size()]), true);
		} catch (CMException abortError) {
			throw new ModerationWebServiceException(Response.Status.INTERNAL_SERVER_ERROR,
					"p.couldNotUpdateContent", "Could not complete content state change operation.",
					null, Level.WARNING, abortError);
		}
	}
}
