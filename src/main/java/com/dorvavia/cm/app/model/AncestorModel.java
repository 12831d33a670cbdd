package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the ancestors of a content item by climbing the parents given by a
 * {@link HierarchyModel}. An ancestor model can be used to draw up navigation
 * elements in a content hierarchy.
 */
@PublicApi
public class AncestorModel {

	/**
	 * Caps the climb so a long or looping hierarchy cannot run forever.
	 */
	public static final int MAX_PARENTS = 100;
	protected PolicyCMServer cmServer;
	private HierarchyModel hierarchyModel;

	/**
	 * Creates an instance without a hierarchy model; one must be set with
	 * {@link #setHierarchyModel(HierarchyModel)} before ancestors are retrieved.
	 */
	public AncestorModel() {
	}

	public AncestorModel(HierarchyModel hierarchyModel) {
		this.hierarchyModel = hierarchyModel;
	}

	/**
	 * A cmServer already set, for example by a subclass, is kept. Call this before any lookup, or
	 * cmServer stays null.
	 */
	public void init() {
		if (this.cmServer == null) {
			CMApplication application = (CMApplication) ApplicationFactory
			.getApplication();

			cmServer = application.getPolicyCMServer();
		}
		if (hierarchyModel != null) {
			hierarchyModel.init();
		}
	}

	/**
	 * Sets the hierarchy model that it uses for the ancestor retrieval.
	 * 
	 * @param model
	 *            The model to use.
	 */
	public void setHierarchyModel(HierarchyModel model) {
		this.hierarchyModel = model;
	}

	/**
	 * Get the hierarchy model used by this instance.
	 * 
	 * @return The current hierarchy model.
	 */
	public HierarchyModel getHierarchyModel() {
		return hierarchyModel;
	}

	/**
	 * Gets all the ancestors of some content ending with the "oldest ancestor"
	 * which is usually a site id. The parents are looked up through the
	 * hierarchy model.
	 * 
	 * @param content
	 *            The starting content object.
	 * @return a list of content objects that are ancestors to this object.
	 * @throws CMException
	 */
	public List getAncestors(ContentRead content) throws CMException {
		// Used as a set of visited ids, so a cycle in the hierarchy ends the walk.
		Map parentIds = new HashMap();
		List parents = new ArrayList();
		int cnt = 0;

		// Runs while cnt is at most 100, so at most 101 ancestors are collected, nearest parent
		// first.
		while (cnt <= MAX_PARENTS) {
			ContentId parentId = 
				hierarchyModel.getParentId(content);
			// The self-reference and visited checks below compare this resolved id, not the raw
			// one.
			parentId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer, parentId);
			if (parentId == null) {
				// No parent found
				break;
			}
			if (parentId.equals(content.getContentId())) {
				// Content refers to itself, this counts as no parent.
				break;
			}
			if (parentIds.containsKey(parentId)) {
				// Stop at an item already seen to avoid infinite loops.
				break;
			}

			// The walk stops at the first unreadable ancestor; readable ancestors above it are not
			// returned.
			if (!hasPermission(parentId)) {
				break;
			}

			// The parent becomes the current content, so the next round asks for its parent.
			content = cmServer.getContent(parentId);
			parentIds.put(parentId, parentId);
			parents.add(content);
			++cnt;
		}
		// Empty when there is no parent; the starting content is never included.
		return parents;
	}

	/**
	 * Ancestors are filtered by default to only provide ancestors readable by
	 * the current user. A subclass can override this method to make this
	 * assertion differently or remove the permission assertion by returning
	 * true.
	 * 
	 * @throws CMException
	 */
	boolean hasPermission(ContentId parentId) throws CMException {
		// Package-private, so only subclasses in this package can override it.
		return cmServer.checkPermission(parentId, PermissionFactory.create("READ",
				parentId), true);
	}

	/**
	 * @see AncestorModel#getAncestors(ContentRead)
	 */
	public List getAncestors(ContentId contentId) throws CMException {
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);

		return getAncestors(content);
	}

	/**
	 * Returns {@link #getAncestors(ContentRead) all ancestors} as a list of
	 * {@link ContentId}s, i. e. for each ancestor object the method returns its content ID.
	 */
	public List getAncestorIds(ContentRead content) throws CMException {
		List parents = getAncestors(content);

		return getContentIds(parents);
	}

	/**
	 * Returns {@link #getAncestors(ContentRead) all ancestors} as a list of
	 * {@link ContentId}s, i. e. for each ancestor object the method returns its content ID.
	 * 
	 * @throws CMException
	 * 
	 * @see #getAncestorIds(ContentRead)
	 */
	public List<ContentId> getAncestorIds(ContentId contentId) throws CMException {
		List parents = getAncestors(contentId);

		return getContentIds(parents);
	}

	/**
	 * Returns a list with content IDs for <code>contents</code>.
	 */
	protected List getContentIds(List contents) {
		// Every element must be a Content, or the cast throws; the order is kept.
		List contentIds = new ArrayList();

		for (int i = 0; i < contents.size(); i++) {
			Content content = (Content) contents.get(i);
			contentIds.add(content.getContentId());
		}

		return contentIds;
	}

}
