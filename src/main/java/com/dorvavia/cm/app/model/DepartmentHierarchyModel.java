/*
 * Builds a hierarchy over departments. A parent comes from the named parent reference, with the
 * security parent as fallback. Only Department content has children, taken from its content list,
 * and the ContentId overload of hasChildren needs init() to have set cmServer.
 */
package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@PublicApi
public class DepartmentHierarchyModel extends HierarchyModel {
	
	/**
	 * The "dorvavia.Parent" reference named "insertParentId" wins; the security parent is the
	 * fallback; null if neither is set.
	 */
	public ContentId getParentId(ContentRead content)
			throws CMException {
		
		ContentId parentId= 
			content.getContentReference("dorvavia.Parent", "insertParentId");
		
		if (parentId == null) {
			parentId = content.getSecurityParentId(); 
		}
		return parentId;
	}

	public Iterator<ContentId> getChildren(ContentRead content)
			throws CMException {
		List<ContentId> childIds = new ArrayList<ContentId>();
		
		// Content that is not a Department gets an empty iterator, never null.
		if (content instanceof Department) {
			ContentList contentList = ((Department)content).getContentList();
			for (int i = 0; i < contentList.size(); i++) {
				ContentReference cr = contentList.getEntry(i);
				// Entries with no referred id are skipped, so the iterator yields only non-null
				// ids.
				if (cr.getReferredContentId() != null) {
					childIds.add(cr.getReferredContentId());
				}
			}
		}
		
		return childIds.iterator();
	}
	
	public boolean hasChildren(ContentRead content) throws CMException {
		if (content instanceof Department) {
			ContentList contentList = ((Department)content).getContentList();
			return contentList.size() > 0;
		}
		
		return false;
	}
	
	public boolean hasChildren(ContentId contentId) throws CMException {
		// Loads the content through cmServer, which is null until init() has been called.
		ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, contentId);
		
		return hasChildren(content);
	}


}
