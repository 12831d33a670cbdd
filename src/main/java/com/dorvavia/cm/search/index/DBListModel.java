/*
 * Supplies candidate content ids only for the REBUILD action. String triggers reach
 * getContentIdsForAction, which here runs the configured search expression against the CM server;
 * all other triggers keep the base-class handling.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A candidate list model that, on a REBUILD action, makes a list of all objects that match
 * a certain expression in the Dorvavia database.
 */
@PublicApi
public class DBListModel extends CandidateListModelBase implements CandidateListModel
{
	private static String CLASS = DBListModel.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Null until setCompleteSearchExpression is called; it is passed as is to the server search.
	 */
	private SearchExpression completeSearchExpr = null;

	public void setCompleteSearchExpression(SearchExpression searchExpr)
	{
		completeSearchExpr = searchExpr;
	}

	public SearchExpression getCompleteSearchExpression()
	{
		return completeSearchExpr;
	}

	/**
	 * @see com.dorvavia.cm.search.index.CandidateListModelBase#getContentIdsForAction(com.dorvavia.cm.search.index.IndexContext, java.lang.String)
	 */
	public ContentId[] getContentIdsForAction(IndexContext indexContext, String action)
	{
		try
		{
			// The comparison ignores case, so "rebuild" also matches; any other action, including
			// null, yields null, which getCandidateIterator turns into an empty iterator.
			if (!"REBUILD".equalsIgnoreCase(action))
				return null;

			PolicyCMServer cmServer = indexContext.getCMServer();
			ContentId[] contentIds = cmServer.findContentIdsBySearchExpression(completeSearchExpr);

			return contentIds;
		}
		catch (Exception e)
		{
			// Failures are logged under the method name getContentIds and reported as null instead
			// of being thrown.
			logger.logp(Level.SEVERE, CLASS, "getContentIds",
					"Could not fetch content ids from server", e);
		}
		return null;
	}
}
