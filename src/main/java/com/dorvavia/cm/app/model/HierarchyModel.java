package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

@PublicApi
public abstract class HierarchyModel {
	/**
	 * Null until init is called.
	 */
	protected PolicyCMServer cmServer;

	/**
	 * Initializes this instance, preferably done as soon as it gets into any
	 * kind of context.
	 */
	public final void init() {
		CMApplication application = (CMApplication) ApplicationFactory
				.getApplication();
		cmServer = application.getPolicyCMServer();
	}

	/**
	 * Implements parent up model, deciding the logical parent of some content
	 * item.
	 * 
	 * @throws CMException
	 */
	public abstract ContentId getParentId(ContentRead content)
			throws CMException;

	/**
	 * @see #getParentId(ContentRead)
	 */
	public ContentId getParentId(ContentId contentId) throws CMException {
		// Fetches the content by id, then defers to the subclass.
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);

		return getParentId(content);
	}

	/**
	 * Implements child down model, deciding the logical children of some
	 * content item.
	 * 
	 * @throws CMException
	 */
	public abstract Iterator<ContentId> getChildren(ContentRead content)
			throws CMException;

	/**
	 * @see #getChildren(ContentRead)
	 */
	public final Iterator<ContentId> getChildren(ContentId contentId)
			throws CMException {
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);

		return getChildren(content);
	}

	/**
	 * Builds the whole child iterator just to test for one child; subclasses override it with a
	 * cheaper check.
	 */
	public boolean hasChildren(ContentRead content) throws CMException {
		return getChildren(content).hasNext();
	}

	public boolean hasChildren(ContentId contentId) throws CMException {
		return getChildren(contentId).hasNext();
	}

}
