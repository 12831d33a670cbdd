package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.ParentUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A hierarchy model that only uses a content list for climbing the hierarchy.
 * 
 */
@PublicApi
public class ContentListHierarchyModel extends HierarchyModel {

	private String listGroup;

	public String getListGroup() {
		return listGroup;
	}

	/**
	 * Sets which contentlistgroup to scan for the parents relation. If not set
	 * "dorvavia.Department" is used.
	 */
	public void setListGroup(String listGroup) {
		this.listGroup = listGroup;
	}

	/**
	 * Parent order: the list group (default "dorvavia.Department"), then "insertParentId", then
	 * the security parent. Null if all three are missing.
	 */
	public ContentId getParentId(ContentRead content) throws CMException {
		String group = getListGroup();

		if (group == null) {
			group = "dorvavia.Department";
		}

		ContentId parent = ParentUtil.getParentId(content.getContentId(), group,
				cmServer);

		if (parent == null) {
			parent = ParentUtil.getParentId(content.getContentId(), "insertParentId",
					cmServer);
		}

		if (parent == null) {
			parent = content.getSecurityParentId();
		}

		return parent;
	}

	public Iterator getChildren(ContentRead content) throws CMException {
		List childIds = new ArrayList();
		ContentList contentList = getContentList(content);

		// A missing list gives an empty iterator.
		if (contentList != null) {
			childIds = contentList.getReferredContentIds();
		}
		return childIds.iterator();
	}

	public boolean hasChildren(ContentRead content) throws CMException {
		ContentList contentList = getContentList(content);

		if (contentList != null) {
			// Counts list entries, not resolved ids.
			return contentList.size() > 0;
		}

		return false;
	}

	public boolean hasChildren(ContentId contentId) throws CMException {
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);

		return hasChildren(content);
	}

	/**
	 * With no group set, children come from the default content list, while getParentId uses
	 * "dorvavia.Department".
	 */
	protected ContentList getContentList(ContentRead content) throws CMException {
		if (getListGroup() != null) {
			return content.getContentList(getListGroup());
		} else {
			return content.getContentList();
		}
	}

}
