/*
 * Returns the working sites of the current user, read on each call from the user's own policy
 * through the caller widget's content session. Null is returned both when that policy is not a
 * WorkingSitesProvider and when the content system throws, so callers cannot tell these cases
 * apart.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A site content list model that returns the working sites
 * provided by the current user's policy.
 */
public class WorkingSiteContentListModel extends ContentListModelBase
{
    private static String CLASS = WorkingSiteContentListModel.class.getName(); 
    private static Logger logger = Logger.getLogger(CLASS); 

    private OAbstractPolicyWidget callerWidget;

	private static final Logger LOG = LogUtil.getLog();

    protected String siteContentListName;

	/**
	 * The widget supplies the content session, so it must be able to give one each time
	 * getContentIds runs, not only at construction.
	 */
	public WorkingSiteContentListModel(OAbstractPolicyWidget callerWidget)
	{
		this.callerWidget = callerWidget;
	}

	@Override
	public void init(OrchidContext oc)
	{
		super.init(oc);
	}

	public void setSiteContentListName(String siteContentListName)
	{
		this.siteContentListName = siteContentListName;
	}

	@Override
	public ContentId[] getContentIds()
	{
		// This is read before the try block, so anything thrown here is not handled by the catch
		// below.
		UserData user = callerWidget.getContentSession().getUserData();

		try
		{
			Policy userPolicy = callerWidget.getContentSession()
			.getPolicyCMServer().getPolicy(user.getContentId());
			
			// A null policy also fails this instanceof test and yields null.
			if(!(userPolicy instanceof WorkingSitesProvider))
			{
				return null;
			}
			WorkingSitesProvider workingSitesProvider = 
				(WorkingSitesProvider) userPolicy;
		
			// The provider's array is returned as is.
			return workingSitesProvider.getWorkingSites();

		} catch (CMException e)
		{
			logger.logp(Level.WARNING, CLASS, "getContentIds", "Could not traverse working site list", e);
			return null;
		}
	}
}
