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
 * A hierarchy model that can be configured for usage with several content list
 * properties.
 * 
 */
@PublicApi
public class MultipleContentListHierarchyModel extends HierarchyModel {

	/**
	 * An instance in listGroups stands for the default content list, beside plain String group
	 * names.
	 */
	public class DefaultListGroupMarker {
	}

	/**
	 * Order matters: only the first entry decides the parent.
	 */
	private List listGroups = new ArrayList();

	public MultipleContentListHierarchyModel() {
	}

	/**
	 * Adds the list group of a contentList this hierarchy model will climb.
	 */
	public void addListGroup(String listGroup) {
		listGroups.add(listGroup);
	}

	/**
	 * Adds the default content list to be climbed.
	 */
	public void addDefaultListGroup() {
		listGroups.add(new DefaultListGroupMarker());
	}

	/**
	 * Returns the live list, so changes to it change the model.
	 */
	public List getListGroups() {
		return listGroups;
	}

	/**
	 * Tries to get a parent through the first configured list group
	 * ("dorvavia.Department" for the default list group), if not found, try to
	 * get a parent through the "insertParentId" property or through the
	 * security hierarchy. Returns null if no list group is configured.
	 */
	@Override
	public ContentId getParentId(ContentRead content) throws CMException {

		List groups = getListGroups();

		// With no groups there is no parent at all; the fallbacks are not tried.
		if (groups.size() == 0) {
			return null;
		}

		Object groupObj = groups.get(0);
		String group;
		if (groupObj instanceof DefaultListGroupMarker) {
			// The marker means "dorvavia.Department" for parents but the unnamed default list for
			// children.
			group = "dorvavia.Department";
		} else {
			group = (String) groupObj;
		}

		ContentId parent = ParentUtil.getParentId(content.getContentId(), group,
				cmServer);

		if (parent == null) {
			parent = ParentUtil.getParentId(content.getContentId(),
					"insertParentId", cmServer);
		}

		if (parent == null) {
			parent = content.getSecurityParentId();
		}

		return parent;
	}

	/**
	 * Can get children from several different contentLists.
	 */
	@Override
	public Iterator getChildren(ContentRead content) throws CMException {
		List childIds = new ArrayList();

		// Children of all groups are joined in configured order; duplicates are kept.
		for (int i = 0; i < listGroups.size(); i++) {
			String listGroup = null;

			// Any non-String entry, such as the marker, selects the default list.
			if (listGroups.get(i) instanceof String) {
				listGroup = (String) listGroups.get(i);
			}

			ContentList contentList = getContentList(content, listGroup);

			if (contentList != null) {
				childIds.addAll(contentList.getReferredContentIds());
			}
		}
		return childIds.iterator();
	}

	@Override
	public boolean hasChildren(ContentRead content) throws CMException {
		for (int i = 0; i < listGroups.size(); i++) {
			String listGroup = null;

			if (listGroups.get(i) instanceof String) {
				listGroup = (String) listGroups.get(i);
			}

			ContentList contentList = getContentList(content, listGroup);

			// Stops at the first non-empty list.
			if ((contentList != null) && (contentList.size() > 0)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasChildren(ContentId contentId) throws CMException {
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);

		return hasChildren(content);
	}

	protected ContentList getContentList(ContentRead content, String listGroup)
			throws CMException {
		if (listGroup != null) {
			return content.getContentList(listGroup);
		} else {
			return content.getContentList();
		}
	}

}
